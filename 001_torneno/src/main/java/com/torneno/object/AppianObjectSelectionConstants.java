/*
 * Result codes in which 0 marks success, -1 an unexpected exception and 1 through 6 specific
 * failures such as missing privileges or a non-empty folder.
 */
package com.torneno.object;

public final class AppianObjectSelectionConstants{
  private AppianObjectSelectionConstants(){}
  public static int UNEXPECTED_EXCEPTION_ERROR_CODE = -1;
  public static int SUCCESS_CODE = 0;
  public static int PRIVILEGE_EXCEPTION_ERROR_CODE = 1; 
  public static int NOT_FOUND_EXCEPTION_ERROR_CODE = 2;
  public static int FOLDER_NOT_EMPTY_ERROR_CODE = 3;
  public static int GROUP_REFERENCES_GROUP_TYPE_ERROR_CODE = 4;
  public static int VERSION_NOT_FOUND_EXCEPTION_ERROR_CODE = 5;
  public static int SYSTEM_OBJECT_EXCEPTION_ERROR_CODE = 6;
}
