/*
 * Applies text or bounds changes only when the given name equals ItsLabelName. The names are
 * compared with Objects.equals, so a null name matches only null.
 */
import java.awt.Label;

public class      SSA_Label
       extends    Label {
  // Public properties
  public String ItsLabelName = "";


  public void SetText(String Label_Text, String Label_Name) {
    if (java.util.Objects.equals(Label_Name, ItsLabelName)) {
      setText(Label_Text);
    }
  }



  public void SetBounds(int Label_X, int Label_Y, int Label_Width, int Label_Height, String Label_Name) {
    if (java.util.Objects.equals(Label_Name, ItsLabelName)) {
      setBounds(Label_X, Label_Y, Label_Width, Label_Height);
    }
  }
}
