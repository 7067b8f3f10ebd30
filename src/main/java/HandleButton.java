/*
 * Marks a click as in progress, so StatusThread holds off, then runs the frame's start-or-stop
 * toggle.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HandleButton implements ActionListener {

  public void actionPerformed(ActionEvent e) {
    StopLight frame = ServerStatus.getProxyServerFrame();
    if (!frame.getUISelected()) {
		frame.setUISelected( true );		
	}
    frame.update();
  }

}
