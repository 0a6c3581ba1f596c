package app.game;

/**
 * A race look: for each listed slot (layers, 0..16) its part rows, each with one column per
 * variant (frames[layer][entry][variant]). names and labels are shown per variant; a stage that
 * is not looping is marked in the picker.
 */
public final class Stage {
	public static Stage[] all = new Stage[0];

	public String[] names = new String[0];
	public String[] labels = new String[0];
	public boolean looping;
	public byte[] layers = new byte[0];
	public short[][][] frames = new short[0][][];

	/**
	 * The pose of this stage alone in the variant: each listed slot takes its first entry, the
	 * other slots stay empty.
	 */
	public final Pose buildPose(int variant) {
		Pose pose = new Pose();
		for (int layer = 0; layer < this.layers.length; ++layer) {
			if (this.frames[layer].length > 0) {
				pose.layers[this.layers[layer]] = this.frames[layer][0][variant];
			}
		}
		pose.extents = pose.getExtents((byte) 1);
		return pose;
	}
}
