/*
 * Binds About screen rows to a list item layout, deciding each row's behavior and look by
 * comparing its title text with string resources. getView reuses recycled views, so it sets the
 * test mode button's visibility and the title color on every branch; otherwise a reused view would
 * keep what the previous row left. The caller assigns rows, testMode and listener after
 * construction. testMode is read only when a row is bound, while listener is read when a click
 * happens. isEnabled uses the same title matching to decide which rows can be tapped.
 */
package app.about.update;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import app.ui.model.AboutRowData;

import com.galrera.motiv.video.R;

import java.util.List;

public class AboutAdapter extends BaseAdapter {

	/**
	 * Callbacks for taps on the app version row: one for its subtitle and one for its test mode
	 * button.
	 */
	public interface AboutListener {
		void onTestModeClick();
		void onVersionClick();
	}

	/**
	 * Application context
	 */
	public Context context;

	/**
	 * The items being displayed
	 */
	public List<AboutRowData> rows;

	public boolean testMode;

	public AboutListener listener;

	/**
	 * Only the context is set here; getCount reports zero until rows is assigned.
	 */
	public AboutAdapter(Context context) {
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A non-null convertView is a row recycled by the list, so it is reused instead of
		// inflating a new one.
		View listItem = convertView;
		if (listItem == null) {
			LayoutInflater inflater = LayoutInflater.from(context);

			// Generate a new row view if one does not exist
			listItem = inflater.inflate(R.layout.about_row_data, parent, false);
		}
		View divider = listItem.findViewById(R.id.view_about_divider);
		TextView titleView = listItem.findViewById(R.id.text_subtitle);
		TextView subtitleView = listItem.findViewById(R.id.text_subtitle_detail);
		Button testModeButton = listItem.findViewById(R.id.button_test_mode_on);

		// Populate the row information
		final AboutRowData row = rows.get(position);
		titleView.setText(row.title);
		// Only the app version row gets the version click and, when testMode is set, the
		// test mode button.
		if (row.title.equals(context.getResources().getString(R.string.txt_app_version_label))) {
			subtitleView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					if (listener != null) {
						listener.onVersionClick();
					}
				}
			});

			if (testMode) {
				testModeButton.setVisibility(View.VISIBLE);
				testModeButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {
						listener.onTestModeClick();
					}
				});
			} else {
				testModeButton.setVisibility(View.GONE);
			}
		} else {
			testModeButton.setVisibility(View.GONE);
		}

		// Firmware update items use the branded color
		if (row.title.equals(context.getString(R.string.txt_about_update_firmware))
				|| row.title.equals(context.getString(R.string.txt_about_check_for_firmware_update))) {
			titleView.setTextColor(context.getResources().getColor(R.color.color_app_branded, null));
		} else {
			// Rows that are neither firmware rows nor headers get the primary color, so a recycled
			// header view loses its secondary color.
			if (row.isHeader) {
				titleView.setTextColor(context.getResources().getColor(R.color.color_text_secondary, null));
			} else {
				titleView.setTextColor(context.getResources().getColor(R.color.color_text_primary, null));
			}
		}

		subtitleView.setText(row.subtitle);

		if (rows.size() > position) {
			// Headers, rows with an empty title and rows titled "empty_line" are drawn without a
			// divider.
			if (row.isHeader || row.title.isEmpty() || row.title.equals("empty_line"))
				divider.setVisibility(View.GONE);
			else
				divider.setVisibility(View.VISIBLE);
		}

		return listItem;
	}

	@Override
	public boolean isEnabled(int position) {
		// Matching is on the displayed title, so a row is tappable only when its title equals one
		// of these strings exactly; headers and plain info rows stay disabled.
		String rowId = rows.get(position).title;

		return rowId.equals(context.getString(R.string.txt_about_app_user_guide))
				|| rowId.equals(context.getString(R.string.txt_about_mv88_tutorial))
				|| rowId.equals(context.getString(R.string.txt_about_report_problem))
				|| rowId.equals(context.getString(R.string.txt_about_mv88_user_guide))
				|| rowId.equals(context.getString(R.string.txt_motiv_device_user_guides_label))
				|| rowId.equals(context.getString(R.string.txt_about_send_feedback))
				|| rowId.equals(context.getString(R.string.txt_privacy_policy))
				|| rowId.equals(context.getString(R.string.txt_end_user_license_agreement))
				|| rowId.equals(context.getString(R.string.txt_feedback_disclaimer_title))
				|| rowId.equals(context.getString(R.string.txt_about_update_firmware))
				|| rowId.equals(context.getString(R.string.txt_about_check_for_firmware_update));
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows nothing before rows is set.
		return rows == null ? 0 : rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not follow a row when the list changes.
		return position;
	}
}
