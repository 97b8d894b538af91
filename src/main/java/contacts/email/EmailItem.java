/*
 * Holds one email address with its label and builds the provider row values for the email mime
 * type once, at construction.
 */
package contacts.email;

import android.content.ContentValues;

/**
 * Base class for email data
 */
public abstract class EmailItem {
  private final String mimeType;
  private final String address;
  private final EmailLabel label;
  private final ContentValues values;

  public EmailItem(String address, EmailLabel label) {
    this.address = address;
    this.label = label;
    this.mimeType = "vnd.android.cursor.item/email_v2";
    ContentValues cv = new ContentValues();
    cv.put("mimetype", "vnd.android.cursor.item/email_v2");
    cv.put("data1", address);
    cv.put("data2", label.getType());
    cv.put("data3", label.getLabel());
    this.values = cv;
  }

  /**
   * Returns the instance built in the constructor, not a copy, so changes a caller makes show up
   * in every later call.
   */
  public ContentValues toContentValues() {
    return values;
  }

  public final String getMimeType() {
    return mimeType;
  }

  public final String getAddress() {
    return address;
  }

  public final EmailLabel getLabel() {
    return label;
  }
}
