package unnamed;

import java.io.DataInputStream;

/**
 * The screen a mission is shown on: it supplies the mission's data and the selected menu item.
 */
public interface Scene
{
	DataInputStream getMissionStream();

	int getSelectedIndex();
}
