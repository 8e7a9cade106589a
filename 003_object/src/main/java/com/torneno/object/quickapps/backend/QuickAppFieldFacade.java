package com.torneno.object.quickapps.backend;

import com.torneno.object.quickapps.cdt.CdtHelper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

/**
 * This facade exposes additional methods on the QuickAppField. It also provides some CDT
 * friendly sanitization methods. Additionally, it generates unique names for the CDT and
 * table names in the database.
 */
public final class QuickAppFieldFacade {
  /**
   * Lookup CDT names keep at most 10 characters of the sanitized name, e.g. "customerStatus"
   * becomes "INV_customerSt" for prefix "inv".
   */
  public static final int LOOKUP_FIELD_NAME_CUTOFF = 10;
  public static final String INVERSE_JOIN_COLUMN_PREFIX = "inv_";
  public static final String JOIN_TABLE_PREFIX = "join_";
  /**
   * Tested against one character at a time; digits, underscores, whitespace and non-ASCII letters
   * all count as invalid starters.
   */
  private static final Pattern INVALID_STARTING_CHAR = Pattern.compile("[^A-Za-z]");
  private static final String DEFAULT_NAME = "field";

  @VisibleForTesting
  static final int RANDOM_COLUMN_AND_TABLE_NAME_SUFFIX_LENGTH = 5;
  /**
   * Stored in lower case and compared exactly, so these sets seed the uniqueness checks in
   * facades.
   */
  private static final Set<String> RESERVED_FIELD_NAMES = ImmutableSet.<String>builder()
      .addAll(CdtHelper.ReservedMainCdtField.getAllFieldNames().stream().map(name -> name.toLowerCase()).collect(Collectors.toSet())).build();
  /**
   * Database names must avoid both reserved field names and reserved table names.
   */
  private static final Set<String> RESERVED_TABLE_AND_COLUMN_NAMES = ImmutableSet.<String>builder()
      .addAll(RESERVED_FIELD_NAMES)
      .addAll(CdtHelper.ReservedTableName.getAllTableNames().stream().map(name -> name.toLowerCase()).collect(Collectors.toSet())).build();

  private final QuickAppField field;

  private final String sanitizedForRuleName;
  private final String sanitizedForFieldName;
  private final String sanitizedForCdtAndDbName;
  private final String quickAppNamespaceAndDbPrefix;

  // Used to house lazily calculated values
  private String displayName;
  private String titleCasedFieldNameNoWhitespaces;
  private String instructions;
  private String helpTooltip;
  private String placeholderText;
  private String columnName;
  private String lookupTableName;
  private String joinTableName;
  private String inverseJoinColumnName;
  private Boolean isDeleted;
  private String recordTypeConstantUuid;
  private QuickAppFieldType type;
  private List<QuickAppFieldConfig> configs;

  /**
   * Only facades constructs instances; every argument must be non-null.
   */
  private QuickAppFieldFacade(
      QuickAppField field,
      String sanitizedForRuleName,
      String sanitizedForFieldName,
      String sanitizedForCdtAndDbName,
      String quickAppNamespaceAndDbPrefix) {
    this.field = Objects.requireNonNull(field);
    this.sanitizedForRuleName = Objects.requireNonNull(sanitizedForRuleName);
    this.sanitizedForFieldName = Objects.requireNonNull(sanitizedForFieldName);
    this.sanitizedForCdtAndDbName = Objects.requireNonNull(sanitizedForCdtAndDbName);
    this.quickAppNamespaceAndDbPrefix = Objects.requireNonNull(quickAppNamespaceAndDbPrefix);
  }

  /**
   * A persisted name always wins, so once setTableAndColumnNames has stored it, later facades
   * reuse it and any random suffix stays fixed.
   */
  public String getColumnName() {
    if (columnName == null) {
      String persistedColumnName = field.getColumnName();
      if (persistedColumnName == null) {
        columnName = getUniqueColumnName(sanitizedForCdtAndDbName);
      } else {
        columnName = persistedColumnName;
      }
    }
    return columnName;
  }

  public String getLookupTableName() {
    // The type check comes before the cache, so non-lookup types always get null.
    if (!getType().isLookupType()) {
      return null;
    }
    if (lookupTableName == null) {
      String persistedLookupTableName = field.getLookupTableName();
      if (persistedLookupTableName == null) {
        lookupTableName = getUniqueTableName(sanitizedForCdtAndDbName);
      } else {
        lookupTableName = persistedLookupTableName;
      }
    }
    return lookupTableName;
  }

  public String getJoinTableName() {
    if (getType() != QuickAppFieldType.MULTIPLE_SELECT) {
      return null;
    }
    if (joinTableName == null) {
      String persistedJoinTableName = field.getJoinTableName();
      if (persistedJoinTableName == null) {
        // e.g. "join_status" becomes "qckapp_inv_join_status" for prefix "inv".
        String joinTableNameAttempt = JOIN_TABLE_PREFIX + sanitizedForCdtAndDbName;
        joinTableName = getUniqueTableName(joinTableNameAttempt);
      } else {
        joinTableName = persistedJoinTableName;
      }
    }
    return joinTableName;
  }

  public String getInverseJoinColumnName() {
    if (getType() != QuickAppFieldType.MULTIPLE_SELECT) {
      return null;
    }
    if (inverseJoinColumnName == null) {
      String persistedInverseJoinColumnName = field.getInverseJoinColumnName();
      if (persistedInverseJoinColumnName == null) {
        // e.g. "inv_status"; cut to 30 characters with a random suffix if longer.
        inverseJoinColumnName = getUniqueColumnName(INVERSE_JOIN_COLUMN_PREFIX + sanitizedForCdtAndDbName);
      } else {
        inverseJoinColumnName = persistedInverseJoinColumnName;
      }
    }
    return inverseJoinColumnName;
  }

  public Boolean isDeleted() {
    if (isDeleted == null) {
      isDeleted = field.isDeleted();
    }
    return isDeleted;
  }

  public String getDisplayName() {
    if (displayName == null) {
      // Escaped for use inside a SAIL string literal.
      displayName = sanitizeForSail(field.getName());
    }
    return displayName;
  }

  public String getSanitizedFieldName() {
    return sanitizedForFieldName;
  }

  public String getSanitizedForRuleName() {
    return sanitizedForRuleName;
  }

  public String getTitleCasedCdtFieldName() {
    if (titleCasedFieldNameNoWhitespaces == null) {
      // WordUtils.capitalize splits on whitespace; these names have none, so only the first letter
      // changes, e.g. "firstName" becomes "FirstName".
      titleCasedFieldNameNoWhitespaces = WordUtils.capitalize(sanitizedForCdtAndDbName);
    }
    return titleCasedFieldNameNoWhitespaces;
  }

  public String getInstructions() {
    if (instructions == null) {
      instructions = field.getInstructions();
      // Blank values, including whitespace-only ones, become "" before escaping.
      if (StringUtils.isBlank(instructions)) {
        instructions = "";
      }
      instructions = sanitizeForSail(instructions);
    }
    return instructions;
  }

  public String getHelpTooltip() {
    if (helpTooltip == null) {
      helpTooltip = field.getHelpTooltip();
      if (StringUtils.isBlank(helpTooltip)) {
        helpTooltip = "";
      }
      helpTooltip = sanitizeForSail(helpTooltip);
    }
    return helpTooltip;
  }

  public String getPlaceholderText() {
    if (placeholderText == null) {
      placeholderText = field.getPlaceholderText();
      if (StringUtils.isBlank(placeholderText)) {
        placeholderText = "";
      }
      placeholderText = sanitizeForSail(placeholderText);
    }
    return placeholderText;
  }

  public QuickAppFieldType getType() {
    if (type == null) {
      type = field.getType();
    }
    return type;
  }

  public boolean isLookupField() {
    return getType().isLookupType();
  }

  public boolean isRequired() {
    return field.isRequired();
  }

  public List<QuickAppFieldConfig> getConfigs() {
    if (configs == null) {
      configs = field.getConfigs();
    }
    return configs;
  }

  public QuickAppField getField() {
    return field;
  }

  /**
   * Writes the computed names back to the field; types a name does not apply to get null for it.
   */
  public void setTableAndColumnNames() {
    field.setColumnName(getColumnName());
    field.setInverseJoinColumnName(getInverseJoinColumnName());
    field.setJoinTableName(getJoinTableName());
    field.setLookupTableName(getLookupTableName());
  }

  public void setRecordTypeConstantUuid(String recordTypeConstantUuid) {
    // Ignored unless the type is RECORD, so the getter returns null for every other type.
    if (getType() == QuickAppFieldType.RECORD) {
      this.recordTypeConstantUuid = recordTypeConstantUuid;
    }
  }

  public String getRecordTypeConstantUuid() {
    return this.recordTypeConstantUuid;
  }

  // Given a list of quickApp fields, returns a list of facades
  public static List<QuickAppFieldFacade> facades(List<QuickAppField> fields, String dbPrefix) {
    // Upper case feeds lookup CDT names; lower case forms the namespace, e.g. "Inv" gives "INV"
    // and "qckapp_inv". A null dbPrefix throws here.
    String upperCasedDbPrefix = dbPrefix.toUpperCase();
    String quickAppNamespaceAndDbPrefix = QuickAppService.QUICKAPPS_DB_NAMESPACE + dbPrefix.toLowerCase() ;
    int numFields = fields.size();

    // We want to filter out all deleted entries
    // Then we want to generate a set of unique sanitized names for both CDT and the database
    Set<String> uniqueSanitizedNamesForCdt = Sets.newHashSet(RESERVED_FIELD_NAMES);
    // Kept apart from the CDT set because lookup CDT names carry the prefix, while database names
    // do not.
    Set<String> uniqueSanitizedNamesForDatabase = Sets.newHashSet(RESERVED_TABLE_AND_COLUMN_NAMES);
    // Collected before deleted fields are skipped, so a deleted field's lookup table still blocks
    // reuse of its name.
    Set<String> existingTableNamesWithNamespaceAndPrefix = fields.stream()
        .map(f -> f.getLookupTableName()).filter(tableName -> tableName != null)
        .collect(Collectors.toSet());

    List<QuickAppFieldFacade> facades = Lists.newArrayListWithCapacity(numFields);

    for (QuickAppField field : fields) {
      // We want to filter out all deleted entries
      if (field.isDeleted()) {
        continue;
      }

      String displayName = field.getName();
      String sanitizedName = sanitizeFieldName(displayName);

      QuickAppFieldType type = field.getType();
      // Added to the set right after it is computed, so later fields see it; list order decides
      // which duplicate gets a suffix, e.g. "name" then "name2".
      String uniqueSanitizedNameForCdt = getUniqueSanitizedNameForCdt(
          type, upperCasedDbPrefix, sanitizedName, uniqueSanitizedNamesForCdt);
      uniqueSanitizedNamesForCdt.add(uniqueSanitizedNameForCdt);

      // We want all lookup table names to be unique, other than their own fields
      Set<String> filteredTableNames = field.getLookupTableName() != null
          ? Sets.difference(existingTableNamesWithNamespaceAndPrefix, Sets.newHashSet(field.getLookupTableName()))
          : existingTableNamesWithNamespaceAndPrefix;
      // A candidate is rejected if an earlier field used it, or if "qckapp_inv_" plus the
      // candidate is another field's lookup table.
      String uniqueSanitizedNameForDatabase = getUniqueString(
          sanitizedName, s -> (uniqueSanitizedNamesForDatabase.contains(s)
              || filteredTableNames.contains(StringUtils.lowerCase(quickAppNamespaceAndDbPrefix + "_" + s))));
      uniqueSanitizedNamesForDatabase.add(uniqueSanitizedNameForDatabase);

      facades.add(new QuickAppFieldFacade(
          field,
          sanitizedName,
          uniqueSanitizedNameForCdt,
          uniqueSanitizedNameForDatabase,
          quickAppNamespaceAndDbPrefix));
    }

    return facades;
  }

  // Gets a unique CDT-friendly name - that unique name needs to be unique amongst ALL other fields in the CDT
  private static String getUniqueSanitizedNameForCdt(
      QuickAppFieldType type,
      String upperCasedDbPrefix,
      String sanitizedFieldName,
      Set<String> existingCdtFieldNames) {
    // For lookup fields, we prefix the (truncated) field name with the upper cased db prefix and an underscore,
    // in order to identify lookup fields from each other.
    // Note: upperCasedDbPrefix is passed in as an argument as it can always be computed once then reused
    String attempt = sanitizedFieldName;
    // e.g. prefix "INV" and "customerStatus" give "INV_customerSt"; shorter names are kept whole.
    if (type.isLookupType()) {
      attempt = upperCasedDbPrefix
          + "_"
          + sanitizedFieldName.substring(0, Math.min(sanitizedFieldName.length(), LOOKUP_FIELD_NAME_CUTOFF));
    }
    return getUniqueString(attempt, s -> existingCdtFieldNames.contains(s));
  }

 // This function determines whether the passed in base attempt is already in use or not
 // By providing a function like X.contains(*), we can determine whether or not we already have this entry in X
 private static String getUniqueString(String baseAttempt, Function<String, Boolean> existenceFunction) {
    String base = baseAttempt;
    int nextAttempt = 2;
    String attempt = baseAttempt;
    while (existenceFunction.apply(attempt)) {
      attempt = base + nextAttempt;
      ++nextAttempt;
    }

    return attempt;
  }

  private static String sanitizeForSail(String value) {
    // Example: a"b${x} becomes a""b$${x}.
    return value
        // Escape double quotes for string literals
        .replace("\"", "\"\"")
        // Escape instances of "$" followed by "{", since strings support dereferencing variables via "${<expression>}"
        .replace("${", "$${");
  }

  // Generates a sanitized CDT field name
  private static String sanitizeFieldName(String displayName) {
    if (displayName == null || displayName.isEmpty()) {
      return DEFAULT_NAME;
    }

    // The name must start with a character (A-Za-z). If the name does not meet this criteria, chop characters off until it is valid.
    String attempt = displayName;
    // Strips leading characters until an ASCII letter leads, e.g. "1st Name" becomes "st Name".
    while (!attempt.isEmpty() && INVALID_STARTING_CHAR.matcher(String.valueOf(attempt.charAt(0))).matches()) {
      attempt = attempt.substring(1);
    }

    if (attempt.isEmpty()) {
      return DEFAULT_NAME;
    }

    // Get rid of all non-alphanumeric characters and sanitize the name
    String lowerCasedSanitizedName = StringUtils.lowerCase(attempt.replaceAll("[^A-Za-z0-9_\\s]", ""));

    // Camel case the sanitized name
    String camelCasedSanitizedName = StringUtils.uncapitalize(
        WordUtils.capitalize(lowerCasedSanitizedName).replaceAll("\\s", ""));
    return camelCasedSanitizedName.isEmpty() ? DEFAULT_NAME : camelCasedSanitizedName;
  }

  // Generates a unique table name, with a specified limit on length
  private String getUniqueTableName(String tableNameBase) {
    // (Table name limit of 30) - (namespace) - (underscore separating namespace from table name)
    int remainingAvailableLength = 30 - quickAppNamespaceAndDbPrefix.length() - 1;

    String tableNameEnding;
    if (tableNameBase.length() > remainingAvailableLength) {
      // Take substring of fixed base
      int subStringLength = remainingAvailableLength - QuickAppFieldFacade.RANDOM_COLUMN_AND_TABLE_NAME_SUFFIX_LENGTH;
      String shortenedTableName = tableNameBase.substring(0, subStringLength);
      tableNameEnding = (shortenedTableName + RandomStringUtils.randomAlphabetic(RANDOM_COLUMN_AND_TABLE_NAME_SUFFIX_LENGTH)).toLowerCase();
    } else {
      tableNameEnding = tableNameBase;
    }

    return StringUtils.lowerCase(quickAppNamespaceAndDbPrefix + "_" + tableNameEnding);
  }

  // Generates a unique column name, with a specified limit on length
  private String getUniqueColumnName(String columnNameBase) {
    String columnName;
    // Column names are capped at 30 characters
    int IDENTIFIER_LENGTH_CUTOFF = 30;
    if (columnNameBase.length() > IDENTIFIER_LENGTH_CUTOFF) {
      int subStringLength = IDENTIFIER_LENGTH_CUTOFF - QuickAppFieldFacade.RANDOM_COLUMN_AND_TABLE_NAME_SUFFIX_LENGTH;
      String shortenedColumnName = columnNameBase.substring(0, subStringLength);
      columnName = (shortenedColumnName + RandomStringUtils.randomAlphabetic(RANDOM_COLUMN_AND_TABLE_NAME_SUFFIX_LENGTH))
        .toLowerCase();
    } else {
      columnName = columnNameBase;
    }

    return columnName.toLowerCase();

  }

}
