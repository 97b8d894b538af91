/*
 * Maps email data rows between the contacts provider and the app model. The mime type and column
 * list describe which rows and columns to query. fromCursor turns the current cursor row into an
 * EmailEntry, and readLabel chooses the label variant from the type and label columns.
 */
package contacts.email;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;

import convert.ValueConverters;
import data.ContactData;
import db.CursorValues;
import model.EmailEntry;

/**
 * Mapper for email rows, provides the mime type and data columns and reads
 * email entries from a cursor.
 */
public final class EmailMapper implements ContactData.DataMapper {
  private static final String EMAIL_MIME_TYPE = "vnd.android.cursor.item/email_v2";
  private static final String[] EMAIL_DATA_COLUMNS = {"",
      CommonDataKinds.Email.ADDRESS, CommonDataKinds.Email.TYPE, CommonDataKinds.Email.LABEL};
  public final static EmailMapper INSTANCE = new EmailMapper();

  private EmailMapper() {
  }

  /**
   * Known type codes (home, work, other, mobile) map to shared singletons. A missing type gives
   * Untyped carrying the label column, which may be null. Any other code gives Custom when the
   * label column is non-null and Unlabeled otherwise, so an unlisted code with label "School"
   * yields Custom("School").
   */
  private EmailLabel readLabel(Cursor cursor) {
    Integer rowType = CursorValues.getIntOrNull(cursor, CommonDataKinds.Email.TYPE);
    if (rowType == null || rowType != CommonDataKinds.Email.TYPE_HOME) {
      if (rowType == null || rowType != CommonDataKinds.Email.TYPE_WORK) {
        if (rowType == null || rowType != CommonDataKinds.Email.TYPE_OTHER) {
          if (rowType == null || rowType != CommonDataKinds.Email.TYPE_MOBILE) {
            if (rowType == null) {
              return new EmailLabel.Untyped(CursorValues.getStringOrNull(cursor, cursor.getColumnIndexOrThrow(CommonDataKinds.Email.LABEL)));
            } else {
              String customLabel = CursorValues.getStringOrNull(cursor, cursor.getColumnIndexOrThrow(CommonDataKinds.Email.LABEL));
              if (customLabel != null) {
                return new EmailLabel.Custom(customLabel);
              } else {
                return EmailLabel.Unlabeled.INSTANCE;
              }
            }
          } else {
            return EmailLabel.Mobile.INSTANCE;
          }
        } else {
          return EmailLabel.Other.INSTANCE;
        }
      } else {
        return EmailLabel.Work.INSTANCE;
      }
    } else {
      return EmailLabel.Home.INSTANCE;
    }
  }

  @Override public String getMimeType() {
    return EMAIL_MIME_TYPE;
  }

  @Override public String[] getDataColumns() {
    return EMAIL_DATA_COLUMNS;
  }

  @Override
  public EmailEntry fromCursor(Cursor cursor) {
    // The address comes from the address column and may be null; the last constructor argument is
    // always null.
    return new EmailEntry(
        ValueConverters.toBoolean(CursorValues.getIntOrNullAt(cursor,
            cursor.getColumnIndexOrThrow(""))),
        CursorValues.getStringOrNull(cursor,
            cursor.getColumnIndexOrThrow(CommonDataKinds.Email.ADDRESS)),
        readLabel(cursor),
        null);
  }

}
