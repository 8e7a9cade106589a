package com.torneno.object.quickapps.interfaces;

import com.torneno.object.quickapps.TemplateKeys.GenericKey;
import com.torneno.object.quickapps.TemplateKeys.ReservableKey;
import com.torneno.object.quickapps.backend.QuickAppFieldFacade;
import com.torneno.object.quickapps.backend.QuickAppFieldType;
import com.torneno.object.quickapps.cdt.CdtData.Category;
import com.torneno.object.quickapps.dataStore.DataStoreQueryExpressionRule;
import com.torneno.object.quickapps.interfaces.DynamicInterfaceSnippetGenerator.SnippetKey;
import com.torneno.object.quickapps.operations.OperationContext;
import com.torneno.object.quickapps.operations.shared.CdtAndLookupRuleContext;
import com.torneno.util.BundleUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;

/**
 * Generates the complete layout of a MainEmbeddedForm (the Main Interface column data, dynamic report data, etc.) as strings.
 */
public final class MainEmbeddedForm {

  /**
   * Indent widths for each generated block, so the text lines up at the nesting depth where the
   * template places it.
   */
  private static final int SPACES_TO_INDENT_SNIPPETS = 8;
  private static final int SPACES_TO_INDENT_LOAD_BLOCK = 2;
  private static final int SPACES_TO_INDENT_QUERY_COLUMNS = 12;
  private static final int SPACES_TO_INDENT_QUERY_FILTERS = 18;
  private static final int SPACES_TO_INDENT_GRID_COLUMNS = 20;
  /**
   * Upper bound on non-record fields carried into the report grid, query and search data.
   */
  private static final int REPORT_FIELD_SIZE = 8;

  /**
   * The ${...} placeholders are filled by StrSubstitutor in generateLoadBlock. When the stored
   * value is active, the query rule result goes to the inactive-value rule with null. Otherwise
   * the stored value is passed as the second argument. The trailing comma ends one local variable
   * definition.
   */
  private static final String SINGLE_LOOKUP_LOAD_BLOCK =
      "local!${" + SnippetKey.FIELD_NAME.getKey() + "}Options: if(" +
          "ri!record.${" + SnippetKey.FIELD_NAME.getKey() + "}.active," +
          "rule!${" + ReservableKey.EXPRULE_REMOVE_INACTIVE_VALUES.getNameKeyValue() + "}(" +
            "rule!${" + SnippetKey.QUERY_EXPRESSION_RULE_NAME.getKey() + "}(), null" +
          ")," +
          "rule!${" + ReservableKey.EXPRULE_REMOVE_INACTIVE_VALUES.getNameKeyValue() + "}(" +
            "rule!${" + SnippetKey.QUERY_EXPRESSION_RULE_NAME.getKey() + "}(), ri!record.${" + SnippetKey.FIELD_NAME.getKey() + "}.value" +
          ")" +
          "),";

  /**
   * Same as the single block, but the null argument is used only when the record holds no value or
   * every stored value is active.
   */
  private static final String MULTI_LOOKUP_LOAD_BLOCK =
      "local!${" + SnippetKey.FIELD_NAME.getKey() + "}Options: if(" +
          "or(isnull(ri!record.${" + SnippetKey.FIELD_NAME.getKey() + "}), " +
            "and(ri!record.${" + SnippetKey.FIELD_NAME.getKey() + "}.active)" +
          ")," +
          "rule!${" + ReservableKey.EXPRULE_REMOVE_INACTIVE_VALUES.getNameKeyValue() + "}(" +
            "rule!${" + SnippetKey.QUERY_EXPRESSION_RULE_NAME.getKey() + "}(), null" +
          ")," +
          "rule!${" + ReservableKey.EXPRULE_REMOVE_INACTIVE_VALUES.getNameKeyValue() + "}(" +
            "rule!${" + SnippetKey.QUERY_EXPRESSION_RULE_NAME.getKey() + "}(), ri!record.${" + SnippetKey.FIELD_NAME.getKey() + "}.value" +
          ")" +
          "),";

  /**
   * Wraps a field name into a query column, e.g. "name" becomes
   * #"SYSTEM_SYSRULES_queryColumn"(field: "name").
   */
  private static final String REPORT_QUERY_COLUMN_PREFIX = "#\"SYSTEM_SYSRULES_queryColumn\"(field: \"";
  private static final String REPORT_QUERY_COLUMN_SUFFIX = "\")";

  /**
   * The fields to generate for, limited to those whose type has a snippet file.
   */
  @VisibleForTesting
  List<QuickAppFieldFacade> fieldFacades;

  /**
   * used to track the display names to their associated query expression rule for generation of the load block
   */
  private Map<String, String> displayNameToQueryExpressionRuleMap;

  /**
   * the snippet generator for generating snippets of the fields
   */
  private DynamicInterfaceSnippetGenerator snippets;

  /**
   * rules used for the column generation
   */
  private RuleReferences ruleReferences;

  /**
   * resource bundle used to generate the text
   */
  private ResourceBundle resourceBundle;

  /**
   * Null field facades return before any field is set, so fieldFacades, snippets and the rule map
   * stay null. The public factory rejects null before this is reached. This constructor never sets
   * ruleReferences or resourceBundle, so they reach buildControl as null.
   */
  private MainEmbeddedForm(List<QuickAppFieldFacade> fieldFacades,
                           List<DataStoreQueryExpressionRule> expressionRules,
                           DynamicInterfaceSnippetGenerator snippets) {

    //null field facades leave the generator empty
    if (fieldFacades == null) {
      return;
    }
    this.snippets = snippets;
    // Fields whose type has no snippet file are dropped here. Every index used later refers to
    // this filtered list, not the caller's list.
    this.fieldFacades = fieldFacades.stream()
        .filter(facade -> facade.getType().getSnippetFilename() != null)
        .collect(Collectors.toList());
    // Collectors.toMap throws IllegalStateException if two lookup rules share a sanitized field
    // name.
    displayNameToQueryExpressionRuleMap = expressionRules.stream()
        .filter(rule -> Objects.equals(rule.getDatatypeCategory(), Category.LOOKUP))
        .collect(Collectors.toMap(DataStoreQueryExpressionRule::getSanitizedFieldName, DataStoreQueryExpressionRule::getExpressionRuleName));
  }

  private MainEmbeddedForm(List<QuickAppFieldFacade> fieldFacades, List<CdtAndLookupRuleContext> contextList,
    RuleReferences ruleReferences, ResourceBundle resourceBundle) {
    this.snippets = new DynamicInterfaceSnippetGenerator();
    this.fieldFacades = fieldFacades.stream()
        .filter(facade -> facade.getType().getSnippetFilename() != null)
        .collect(Collectors.toList());
    // Unlike the other constructor, a repeated sanitized field name here keeps the last rule name
    // instead of throwing.
    this.displayNameToQueryExpressionRuleMap = new HashMap<>();
    for (CdtAndLookupRuleContext context : contextList) {
      if (context.getCdtData().getCategory().equals(Category.LOOKUP)) {
        displayNameToQueryExpressionRuleMap.put(context.getQuickAppFieldFacade().getSanitizedFieldName(),
            context.getQueryExpressionRule().getName());
      }
    }
    this.ruleReferences = ruleReferences;
    this.resourceBundle = resourceBundle;
  }

  /**
   * Creates a new generator.
   * @param fieldFacades the fields to generate for
   * @param expressionRules DataStoreQueryExpressionRule objects that correspond to all lookup fields
   * @param snippets the snippet generator to use
   * @return a generator for the main interface
   */
  public static MainEmbeddedForm generator(List<QuickAppFieldFacade> fieldFacades,
                                           List<DataStoreQueryExpressionRule> expressionRules,
                                           DynamicInterfaceSnippetGenerator snippets) {
    Preconditions.checkArgument(fieldFacades != null, "fields cannot be null");
    Preconditions.checkArgument(expressionRules != null, "expression rules cannot be null");
    Preconditions.checkArgument(snippets != null,  "snippets cannot be null");
    return new MainEmbeddedForm(fieldFacades, expressionRules, snippets);
  }

  /**
   * Creates a new generator.
   * @param context the operation context
   * @param locale the current locale of the request
   * @return a generator for the main interface
   */
  public static MainEmbeddedForm generator(OperationContext context, Locale locale) {
    Preconditions.checkArgument(context != null, "Operation context is required");
    Preconditions.checkArgument(locale != null, "Locale is required");
    List<QuickAppFieldFacade> fieldFacades = context.getFacadeList();
    List<CdtAndLookupRuleContext> cdtData = context.getCdtAndLookupRuleContextList();
    Preconditions.checkArgument(fieldFacades != null, "Field facades are required");
    Preconditions.checkArgument(cdtData != null, "Cdt information is required");
    // A reservable key missing from the template values yields a null uuid in the references.
    RuleReferences references = getRuleReferences(context.getTemplateValues());
    ResourceBundle resourceBundle = BundleUtils
        .getBundle("text.java.com.torneno.object.quickapps.TemplateKeys", locale);
    return new MainEmbeddedForm(fieldFacades, cdtData,references, resourceBundle);
  }

  private static RuleReferences getRuleReferences(Map<String, String> templateValues) {
    String userRecordLinkRuleUuid = templateValues.get(ReservableKey.INTERFACE_RECORD_LINK.getUuidKeyValue());
    String formatNameRuleUuid = templateValues.get(ReservableKey.EXPRULE_FORMAT_NAME.getUuidKeyValue());
    String getPriorityIconRuleUuid = templateValues.get(ReservableKey.INTERFACE_CHOOSE_PRIORITY_ICON.getUuidKeyValue());
    String formatNestedMultipleRuleUuid = templateValues.get(ReservableKey.EXPRULE_FORMAT_NESTED_MULT.getUuidKeyValue());
    return new RuleReferences(userRecordLinkRuleUuid, formatNameRuleUuid, getPriorityIconRuleUuid,
        formatNestedMultipleRuleUuid);
  }

  /**
   * @return the map containing the load block and the contents of the first and second columns
   * for the fields in the respective columns.
   */
  public Map<String, String> generateColumnData() {
    Map<String, String> columnDataMap = Maps.newHashMap();
    // The load block goes at 2 spaces and both field columns at 8. Each key is filled
    // independently, so their order doesn't matter.
    columnDataMap.put(GenericKey.MAIN_FORM_LOAD_BLOCK.getKeyValue(), indent(generateLoadBlock(), SPACES_TO_INDENT_LOAD_BLOCK));
    columnDataMap.put(GenericKey.MAIN_FORM_COLUMN_ONE_FIELDS.getKeyValue(),
        indent(generateColumnData(1), SPACES_TO_INDENT_SNIPPETS));
    columnDataMap.put(GenericKey.MAIN_FORM_COLUMN_TWO_FIELDS.getKeyValue(),
        indent(generateColumnData(2), SPACES_TO_INDENT_SNIPPETS));

    return columnDataMap;
  }

  /**
   * @return the map containing keys of grid, query, and search data and values for the fields in the respective columns.
   * Record fields are excluded from the grid and search data.
   */
  public Map<String, String> generateReportData() {
    Map<String, String> reportData = Maps.newHashMap();
    // size counts positions in fieldFacades, record fields included, and all three report blocks
    // walk the same range.
    int size = getReportColumnSizeToProcess();

    reportData.put(GenericKey.REPORT_GRID_COLUMNS.getKeyValue(), indent(generateReportGridColumns(size), SPACES_TO_INDENT_GRID_COLUMNS));
    reportData.put(GenericKey.REPORT_QUERY_COLUMNS.getKeyValue(), indent(generateReportQueryColumns(size), SPACES_TO_INDENT_QUERY_COLUMNS));
    reportData.put(GenericKey.REPORT_SEARCH_FILTERS.getKeyValue(), indent(generateReportSearchFilters(size), SPACES_TO_INDENT_QUERY_FILTERS));
    return reportData;
  }

  /**
   * Generates the data for the Main Interface column of the provided index.
   * @param column the column to generate for. Must be 1 or 2
   * @return the data field snippet(s) for each field in the column, concatenated
   */
  private String generateColumnData(int column) {
    Preconditions.checkArgument(column == 1 || column == 2, "column must be 1 or 2");

    /* The first column gets the extra field when the number of fields is odd. */
    int columnOneSize = fieldFacades.size() / 2 + fieldFacades.size() % 2;
    // Column one takes the extra field on odd counts. With 5 fields columnOneSize is 2 + 1 = 3, so
    // column one gets indexes 0 to 2 and column two gets 3 to 4.
    int start = column == 1 ? 0 : columnOneSize;
    int end = column == 1 ? columnOneSize : fieldFacades.size();
    StringBuilder builder = new StringBuilder();
    for (int i = start; i < end; i++) {
      // i is the index in the whole filtered list, not within the column, so numbering continues
      // across the two columns.
      builder.append(snippets.buildControl(fieldFacades.get(i), ruleReferences, resourceBundle, i));
      // Every snippet ends in a comma, and all but the last are followed by a line break. An empty
      // column yields an empty string.
      if (i != end - 1) {
        builder.append(",\n");
      } else {
        builder.append(",");
      }
    }

    return builder.toString();
  }

  /**
   * Generates the string data for the load block for the fields that were given in the constructor.
   * Skips fields that are not lookups
   * @return the data for the load block
   */
  private String generateLoadBlock() {
    /* Map for replacing keys of the load block snippet */
    Map<String, String> loadBlockMap = Maps.newHashMap();
    StringBuilder builder = new StringBuilder();
    /*Only generate load blocks for lookups*/
    List<QuickAppFieldFacade> lookupFieldFacades = fieldFacades.stream()
        .filter(fieldFacade -> fieldFacade.isLookupField())
        .collect(Collectors.toList());
    int numFacades = lookupFieldFacades.size();
    for (int i = 0; i < numFacades; i++) {
      QuickAppFieldFacade facade = lookupFieldFacades.get(i);

      String backendFieldName = facade.getSanitizedFieldName();

      // The map is reused across fields; clearing it keeps one field's values from carrying into
      // the next.
      loadBlockMap.clear();
      loadBlockMap.put(SnippetKey.FIELD_NAME.getKey(), backendFieldName);
      loadBlockMap.put(SnippetKey.QUERY_EXPRESSION_RULE_NAME.getKey(),
              displayNameToQueryExpressionRuleMap.get(backendFieldName));
      StrSubstitutor stringReplacer = new StrSubstitutor(loadBlockMap);
      // Only MULTIPLE_SELECT uses the multi block; every other lookup type gets the single block.
      if (facade.getType() == QuickAppFieldType.MULTIPLE_SELECT) {
        builder.append(stringReplacer.replace(MULTI_LOOKUP_LOAD_BLOCK));
      } else {
        builder.append(stringReplacer.replace(SINGLE_LOOKUP_LOAD_BLOCK));
      }

      // Blocks are joined by line breaks, with none after the last.
      if (i != numFacades - 1) {
        builder.append("\n");
      }
    }

    return builder.toString();
  }

  /**
   * Gets the number of fields to process for the report columns, so that up to REPORT_FIELD_SIZE non-record
   * fields are included without going out of bounds.
   * @return the size of the columns to generate for grid, query, and search fields
   */
  private int getReportColumnSizeToProcess() {
    // Walks the list until REPORT_FIELD_SIZE non-record fields are seen and returns how many
    // positions were consumed. E.g. with records at indexes 0 and 2 and non-record fields
    // elsewhere, the eighth non-record field is at index 9, so 10 is returned. Fields after it are
    // left out.
    int numberOfValidFields = 0;
    int numberOfFields = 0;
    int size = fieldFacades.size();
    while (numberOfFields < size && numberOfValidFields < REPORT_FIELD_SIZE) {
      QuickAppFieldFacade facade = fieldFacades.get(numberOfFields);
      numberOfFields++;

      //record fields are skipped in generation and don't count
      if (Objects.equals(facade.getType(), QuickAppFieldType.RECORD)) {
        continue;
      }
      numberOfValidFields++;
    }

    return numberOfFields;
  }

  private String generateReportGridColumns(int size) {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < size; i++) {
      QuickAppFieldFacade facade = fieldFacades.get(i);
      // Record fields get no grid column but still occupy their index, so the index passed on is
      // the position in fieldFacades.
      if (!Objects.equals(facade.getType(), QuickAppFieldType.RECORD)) {
        if (builder.length() > 0) {
          builder.append(",\n");
        }
        builder.append(snippets.buildGridColumn(facade, ruleReferences, i));
      }
    }
    return builder.toString();
  }

  private String generateReportQueryColumns(int size) {
    StringBuilder builder = new StringBuilder();
    //the id column always comes first
    builder.append(REPORT_QUERY_COLUMN_PREFIX).append("id").append(REPORT_QUERY_COLUMN_SUFFIX).append(",\n");
    // Unlike the grid and search blocks, record fields are included here.
    for (int i = 0; i < size; i++) {
      QuickAppFieldFacade facade = fieldFacades.get(i);
      builder.append(REPORT_QUERY_COLUMN_PREFIX)
          .append(facade.getSanitizedFieldName())
          .append(REPORT_QUERY_COLUMN_SUFFIX);
      if (i != size - 1) {
        builder.append(",\n");
      }
    }
    return builder.toString();
  }

  private String generateReportSearchFilters(int size) {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < size; i++) {
      QuickAppFieldFacade facade = fieldFacades.get(i);

      QuickAppFieldType type = facade.getType();
      // These types never get a search filter. A snippet that comes back empty is skipped too.
      if (Objects.equals(type, QuickAppFieldType.RECORD)
          || Objects.equals(type, QuickAppFieldType.MULTIPLE_SELECT)
          || Objects.equals(type, QuickAppFieldType.DATE)
          || Objects.equals(type, QuickAppFieldType.DATE_TIME)) {
        continue;
      }
      String generatedSnippets = snippets.buildSearchFilter(facade);
      if (StringUtils.isNotEmpty(generatedSnippets)) {
        if (builder.length() > 0) {
          builder.append(",\n");
        }
        builder.append(generatedSnippets);
      }
    }
    return builder.toString();
  }

  /**
   * Indents each line of the passed in string by numSpaces spaces
   */
  @VisibleForTesting
  static String indent(String string, int numSpaces) {
    // (?m)^ matches at each line start, so indent("a\nb", 2) gives "  a\n  b". The char array
    // starts as numSpaces '\0' chars, each turned into a space. In multiline mode ^ does not match
    // at the very end of input, so an empty string stays empty.
    return string.replaceAll("(?m)^", new String(new char[numSpaces]).replace("\0", " "));
  }

  /**
   * Uuids of the reservable rules read from the template values; any of them may be null.
   */
  static class RuleReferences {
    String userRecordLinkRuleUuid;
    String formatNameRuleUuid;
    String getPriorityIconRuleUuid;
    String formatNestedMultipleRuleUuid;

    RuleReferences(String userRecordLinkRuleUuid, String formatNameRuleUuid, String getPriorityIconRuleUuid,
        String formatNestedMultipleRuleUuid) {
      this.userRecordLinkRuleUuid = userRecordLinkRuleUuid;
      this.formatNameRuleUuid = formatNameRuleUuid;
      this.getPriorityIconRuleUuid = getPriorityIconRuleUuid;
      this.formatNestedMultipleRuleUuid = formatNestedMultipleRuleUuid;
    }
  }

}
