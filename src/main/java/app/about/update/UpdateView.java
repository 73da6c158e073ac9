package app.about.update;

/**
 * Callbacks the presenters use to fill the about rows. The int passed to each set method is the
 * row position the value goes into.
 */
public interface UpdateView {
	/**
	 * About View Listener interface.
	 */
	interface UpdateViewListener {
	}

	public void setProductName(int index, String data);

	public void setInputName(int index, String data);

	public void setManufacturer(int index, String data);

	public void setDeviceName(int index, String data);

	public void setFirmwareVersion(int index, String data);

	public void updateProductName(String ip);

	public void hideNinthRow();

	public void hideSeventhRow();

	public void onStop();

	public void onDestroy();

	public void setModelName(int index, String id);

	public void hideSecondRow();

	public void hideFirstRow();

	public void hideSixthRow();

	public void showNoDevice();

	public void hideFourthRow();

	public void refreshRows();

	public void hideThirdRow();

	public void resetRows();

	public void hideEighthRow();

	public void hideFifthRow();

	public void setActivity(b.b.k.i activity);

	public void setListener(UpdateViewListener listener);

	public void showDeviceHeader(int a);

	public void setup();

	public void clearDeviceInfo();
}
