/**
 * One ghost slot. LightUpCanvas keeps ten of them and reuses a slot once its ghost has vanished.
 */
public class Ghost {
	boolean active = false;
	// Animation step: 0-3 rising, 4-7 sinking; the slot is freed after 7.
	int frame = 0;
	int cell = -1;
	// 0 uses the first four columns of ghost.png, 1 the last four.
	int facing = 0;
}
