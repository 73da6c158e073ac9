package app.ui.model;

/**
 * One row of the about list. Header rows get the secondary text colour and no divider.
 */
public class AboutRowData {

	/**
	 * Specify if the row represents a section header
	 */
	public boolean isHeader;

	/**
	 * The title of this row
	 */
	public String title;

	/**
	 * The contents to display
	 */
	public String subtitle;
}
