/*
 * Operations the About screen exposes to its presenter: placing or removing device info rows,
 * reporting firmware versions and update state, and lifecycle and receiver hooks.
 */
package app.about.update;

public interface UpdateView {
	/**
	 * About View Listener interface.
	 */
	interface UpdateViewListener {
	}

	/**
	 * index is the row position the value is placed at. NetworkPresenter uses 5 to 8 for the
	 * version and serial rows, after the header at 2, the manufacturer at 3 and the model at 4.
	 */
	public void setPackageVersion(int index, String data);

	public void setFirmwareVersion(int index, String data);

	public void setManufacturer(int index, String data);

	public void setModelNumber(int index, String data);

	public void setDspVersion(int index, String data);

	/**
	 * Receives the device's package version, or a product name, each time it differs from the last
	 * one sent.
	 */
	public void onDeviceFirmwareVersion(String version);

	public void removeLatestFirmwareVersionRow();

	public void removeModelNumberRow();

	public void onStop();

	public void onDestroy();

	public void setSerialNumber(int index, String id);

	public void removeDspVersionRow();

	public void removeFirmwareVersionRow();

	public void removeManufacturerRow();

	public void dismissDialog();

	public void removePackageVersionRow();

	public void onUpdateFinished();

	public void removeSerialNumberRow();

	public void loadDeviceInfo();

	public void removeAccessoryHeaderRow();

	public void setActivity(androidx.appcompat.app.AppCompatActivity activity);

	public void setListener(UpdateViewListener listener);

	public void addAccessoryHeader(int index);

	public void initView();

	public void checkFirmwareVersion();

	public void setUpdateLabel(String title);

	public void onUpdateStarted();

	public void registerFirmwareReceiver();

	public void unregisterFirmwareReceiver();

	public void setUpdateEnabled(boolean enabled);
}
