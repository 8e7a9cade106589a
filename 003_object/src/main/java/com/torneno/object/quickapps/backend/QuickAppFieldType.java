/*
 * Lists the field kinds a QuickApp supports, each with a text name, a stored byte code, a snippet
 * filename and a lookup flag; two static finders map a code or a text back to its constant.
 */
package com.torneno.object.quickapps.backend;

public enum QuickAppFieldType {
  DATE("DATE", (byte)1, "dateField.txt", false),
  /**
   * Only MULTIPLE_SELECT and SINGLE_SELECT are lookup types, and that flag makes
   * QuickAppFieldFacade generate lookup table names and prefixed CDT names for them.
   */
  MULTIPLE_SELECT("MULTIPLE_SELECT", (byte)2, "multipleSelectField.txt", true),
  NUMBER("NUMBER", (byte)3, "floatingPointField.txt", false),
  PARAGRAPH("PARAGRAPH", (byte)4, "paragraphField.txt", false),
  RECORD("RECORD", (byte)5, "recordField.txt", false),
  SINGLE_SELECT("SINGLE_SELECT", (byte)6, "singleSelectField.txt", true),
  TEXT("TEXT", (byte)7, "textField.txt", false),
  DATE_TIME("DATE_TIME", (byte)8, "dateTimeField.txt", false),
  USER("USER", (byte)9, "userField.txt", false);

  public static final String LOCAL_PART="QuickAppFieldType";

  private final byte code;
  private final String text;
  private final String snippetFilename;
  private final boolean isLookupType;

  QuickAppFieldType(String text, byte code, String filename, boolean isLookupType) {
    this.text = text;
    this.code = code;
    this.snippetFilename = filename;
    this.isLookupType = isLookupType;
  }

  public String getText() {
    return text;
  }

  public byte getCode() {
    return code;
  }

  public boolean isLookupType() {
    return this.isLookupType;
  }

  public String getSnippetFilename() {
    return snippetFilename;
  }

  /**
   * Returns the enum constant of this type with the specified code.
   */
  public static QuickAppFieldType valueOf(byte code) {
    // Linear scan of the nine constants: valueOf((byte)5) returns RECORD, while 0 or any code
    // above 9 throws.
    for (QuickAppFieldType c : QuickAppFieldType.values()) {
      if (c.getCode() == code) {
        return c;
      }
    }
    throw new IllegalArgumentException("unknown category code [" + code + "]");
  }

  /**
   * Returns the enum constant of this type with the specified text. The string must match the text exactly.
   */
  public static QuickAppFieldType fromText(String text) {
    for (QuickAppFieldType c : QuickAppFieldType.values()) {
      // The match is case-sensitive, so "date" throws; a null text also throws, since equals(null)
      // is false.
      if (c.getText().equals(text)) {
        return c;
      }
    }
    throw new IllegalArgumentException("unknown category name [" + text + "]");
  }

}
