package com.torneno.object.quickapps.interfaces;

import com.torneno.common.SailMessageFormat;
import com.torneno.common.io.VariableReplacementInputStream;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.object.quickapps.TemplateKeys;
import com.torneno.object.quickapps.backend.QuickAppFieldFacade;
import com.torneno.object.quickapps.backend.QuickAppFieldType;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.util.BundleUtils;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.apache.log4j.Logger;

import static com.torneno.object.quickapps.TemplateKeys.ParameterizedTranslatableKey.PARAGRAPH_LENGTH_VALIDATION;
import static com.torneno.object.quickapps.TemplateKeys.ParameterizedTranslatableKey.TEXT_LENGTH_VALIDATION;
import static com.torneno.object.quickapps.backend.QuickAppFieldType.MULTIPLE_SELECT;
import static com.torneno.object.quickapps.backend.QuickAppFieldType.PARAGRAPH;
import static com.torneno.object.quickapps.backend.QuickAppFieldType.RECORD;
import static com.torneno.object.quickapps.backend.QuickAppFieldType.SINGLE_SELECT;
import static com.torneno.object.quickapps.backend.QuickAppFieldType.TEXT;
import static com.torneno.object.quickapps.backend.QuickAppFieldType.USER;
import static com.torneno.object.quickapps.interfaces.DynamicInterfaceSnippetGenerator.SnippetKey.DISPLAY_NAME;
import static com.torneno.object.quickapps.interfaces.DynamicInterfaceSnippetGenerator.SnippetKey.FIELD_NAME;
import static com.torneno.object.quickapps.interfaces.DynamicInterfaceSnippetGenerator.SnippetKey.FORMAT_NAME_RULE_UUID;
import static com.torneno.object.quickapps.interfaces.DynamicInterfaceSnippetGenerator.SnippetKey.FORMAT_NESTED_MULTIPLE_RULE_UUID;
import static com.torneno.object.quickapps.interfaces.DynamicInterfaceSnippetGenerator.SnippetKey.GET_PRIORITY_ICON_RULE_UUID;
import static com.torneno.object.quickapps.interfaces.DynamicInterfaceSnippetGenerator.SnippetKey.HELP_TOOLTIP;
import static com.torneno.object.quickapps.interfaces.DynamicInterfaceSnippetGenerator.SnippetKey.INSTRUCTIONS;
import static com.torneno.object.quickapps.interfaces.DynamicInterfaceSnippetGenerator.SnippetKey.PARAGRAPH_FIELD_VALIDATION;
import static com.torneno.object.quickapps.interfaces.DynamicInterfaceSnippetGenerator.SnippetKey.PLACEHOLDER_TEXT;
import static com.torneno.object.quickapps.interfaces.DynamicInterfaceSnippetGenerator.SnippetKey.READ_ONLY_SINGLE_SELECT;
import static com.torneno.object.quickapps.interfaces.DynamicInterfaceSnippetGenerator.SnippetKey.RECORD_TYPE_CONSTANT_UUID;
import static com.torneno.object.quickapps.interfaces.DynamicInterfaceSnippetGenerator.SnippetKey.REQUIRED;
import static com.torneno.object.quickapps.interfaces.DynamicInterfaceSnippetGenerator.SnippetKey.TEXT_FIELD_VALIDATION;
import static com.torneno.object.quickapps.interfaces.DynamicInterfaceSnippetGenerator.SnippetKey.USER_RECORD_LINK_RULE_UUID;

/**
 * This class generates snippets of sail code to be placed into the main embedded interface and
 * the grid column/search filter interfaces for the quick app dynamic interfaces
 */
public class DynamicInterfaceSnippetGenerator {

    private static final Logger LOG = Logger.getLogger(DynamicInterfaceSnippetGenerator.class);

    /**
     * One entry per QuickAppFieldType; a type whose file has no name or could not be read maps to
     * null rather than being absent.
     */
    private final Map<QuickAppFieldType, String> snippetTable;
    private final Map<QuickAppFieldType, String> gridColumnTable;
    private final Map<QuickAppFieldType, String> searchFilterTable;

    /**
     * Snippets are read from <quickAppsPath>/snippets/ui, /gridColumn and /searchFilter.
     */
    private static final String SNIPPETS_FOLDER = "snippets";
    //This folder contains the ui snippets
    private static final String UI_FOLDER = "ui";
    //This folder contains the gridColumn snippets
    private static final String GRID_COLUMN_FOLDER = "gridColumn";
    //This is the snippets folder for report search filters
    private static final String REPORT_SEARCH_FILTERS = "searchFilter";
    //Single select snippets for read-only and priority fields
    private final String singleSelectReadOnlyGeneric;
    /**
     * Priority variants are kept apart from the per-type tables because the priority field shares
     * SINGLE_SELECT with other fields.
     */
    private final String singleSelectReadOnlyPriority;
    private final String singleSelectGridColumnPriority;

    /**
     * This enum class provides a way to obtain substitution key strings for each snippet.
     */
    public enum SnippetKey {
        FIELD_NAME("fieldName"),
        DISPLAY_NAME("displayName"),
        REQUIRED("requiredField"),
        HELP_TOOLTIP("helpTooltip"),
        INSTRUCTIONS("instructions"),
        PLACEHOLDER_TEXT("placeholderText"),
        QUERY_EXPRESSION_RULE_NAME("queryExpressionRuleName"),
        RECORD_TYPE_CONSTANT_UUID("recordTypeConstantUuid"),
        USER_RECORD_LINK_RULE_UUID("userRecordLinkRuleUuid"),
        FORMAT_NAME_RULE_UUID("formatNameRuleUuid"),
        TEXT_FIELD_VALIDATION("textFieldValidation"),
        PARAGRAPH_FIELD_VALIDATION("paragraphFieldValidation"),
        READ_ONLY_SINGLE_SELECT("readOnlySingleSelect"),
        GET_PRIORITY_ICON_RULE_UUID("getPriorityIconRuleUuid"),
        FORMAT_NESTED_MULTIPLE_RULE_UUID("formatNestedMultipleRuleUuid");


        private String key;

        SnippetKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * All snippet files are read once here; later builds only substitute into the cached strings
     * and never touch the file system.
     */
    public DynamicInterfaceSnippetGenerator() throws AppianRuntimeException {
        SuiteConfiguration config = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
        Path rootPath = config.getQuickAppsPath().toPath().resolve(SNIPPETS_FOLDER);

        File snippetsPath = rootPath.resolve(UI_FOLDER).toFile();
        snippetTable = loadSnippets(snippetsPath);
        singleSelectReadOnlyGeneric = loadSnippetStringFromFile(snippetsPath, "singleSelectReadOnlyGeneric.txt");
        singleSelectReadOnlyPriority = loadSnippetStringFromFile(snippetsPath, "singleSelectReadOnlyPriority.txt");

        // snippetsPath is reused, so the grid column priority file is read from the gridColumn
        // folder, not ui.
        snippetsPath = rootPath.resolve(GRID_COLUMN_FOLDER).toFile();
        gridColumnTable = loadSnippets(snippetsPath);
        singleSelectGridColumnPriority = loadSnippetStringFromFile(snippetsPath, "singleSelectGridColumnPriority.txt");

        snippetsPath = rootPath.resolve(REPORT_SEARCH_FILTERS).toFile();
        searchFilterTable = loadSnippets(snippetsPath);
    }

    /**
     * Iterates every enum value, so a new QuickAppFieldType needs a matching file in each folder
     * or its entry is null.
     */
    private Map<QuickAppFieldType, String> loadSnippets(File snippetsPath) {
        Map<QuickAppFieldType, String> table = Maps.newHashMap();
        for (QuickAppFieldType type : QuickAppFieldType.values()) {
            String snippet = loadSnippetStringFromFile(snippetsPath, type.getSnippetFilename());
            table.put(type, snippet);
        }
        return Collections.unmodifiableMap(table);
    }

    /**
     * Returns null when filename is null or the read fails; the IOException is logged, not
     * rethrown. The content is trimmed, and the file is read as UTF-8.
     */
    private String loadSnippetStringFromFile(File snippetsPath, String filename) {
        String snippet = null;
        if (filename != null) {
            File snippetFile = new File(snippetsPath, filename);
            try {
                snippet = FileUtils.readFileToString(snippetFile, StandardCharsets.UTF_8).trim();
            } catch (IOException e) {
                String message = "Failed to load a quick app control snippet file - " + filename;
                LOG.error(message, e);
            }
        }
        return snippet;
    }

    /**
     * Given a quick app field facade that corresponds to a task data object field,
     * this method will return the sail code comprising the dynamic control that
     * should appear on the generated interface.
     *
     * @param fieldFacade        - QuickAppFieldFacade for the field
     * @param ruleReferences     - RuleReferences needed for the snippet generation
     * @param resourceBundle     - Locale-specific resource bundle
     * @param index              - index of the field
     * @return String of the sail code snippet
     */
    String buildControl(QuickAppFieldFacade fieldFacade, MainEmbeddedForm.RuleReferences ruleReferences,
                               ResourceBundle resourceBundle, int index) {
        QuickAppFieldType type = fieldFacade.getType();
        String snippet = snippetTable.get(type);
        String fieldName = fieldFacade.getSanitizedFieldName();
        // Display text from the field is escaped before substitution; the field name is used as
        // is.
        String displayName = doubleEscape(fieldFacade.getDisplayName());

        Map<String, String> variableReplacementMap = new HashMap<>();

        variableReplacementMap.put(FIELD_NAME.getKey(), fieldName);
        variableReplacementMap.put(DISPLAY_NAME.getKey(), displayName);
        // A required field is only enforced when the form is editable; otherwise required is the
        // literal "false".
        variableReplacementMap.put(REQUIRED.getKey(), fieldFacade.isRequired() ? "not(ri!readOnly)" : "false");
        variableReplacementMap.put(HELP_TOOLTIP.getKey(), doubleEscape(fieldFacade.getHelpTooltip()));
        variableReplacementMap.put(INSTRUCTIONS.getKey(), doubleEscape(fieldFacade.getInstructions()));
        variableReplacementMap.put(PLACEHOLDER_TEXT.getKey(), doubleEscape(fieldFacade.getPlaceholderText()));

        // Add additional variable replacements for specific field types
        if (type == RECORD) {
            variableReplacementMap.put(RECORD_TYPE_CONSTANT_UUID.getKey(), fieldFacade.getRecordTypeConstantUuid());
        } else if (type == USER) {
            variableReplacementMap.put(USER_RECORD_LINK_RULE_UUID.getKey(), ruleReferences.userRecordLinkRuleUuid);
            variableReplacementMap.put(FORMAT_NAME_RULE_UUID.getKey(), ruleReferences.formatNameRuleUuid);
        } else if(type == TEXT) {
            String validations = getValidationsForTextOrParagraph(
                    resourceBundle, TEXT_LENGTH_VALIDATION, fieldName);
            variableReplacementMap.put(TEXT_FIELD_VALIDATION.getKey(), validations);
        }  else if(type == PARAGRAPH) {
            String validations = getValidationsForTextOrParagraph(
                    resourceBundle, PARAGRAPH_LENGTH_VALIDATION, fieldName);
            variableReplacementMap.put(PARAGRAPH_FIELD_VALIDATION.getKey(), validations);
        } else if (type == SINGLE_SELECT) {
            String readOnlySingleSelectSnippet;

            // index 2 is the priority field
            if (index == 2) {
                readOnlySingleSelectSnippet = buildReadOnlySingleSelectSnippetPriority(displayName, fieldName, ruleReferences.getPriorityIconRuleUuid);
            } else {
                readOnlySingleSelectSnippet = buildReadOnlySingleSelectSnippetGeneric(displayName, fieldName);
            }
            variableReplacementMap.put(READ_ONLY_SINGLE_SELECT.getKey(), readOnlySingleSelectSnippet);
        }
        // The chosen snippet comes from the ui table even when READ_ONLY_SINGLE_SELECT was built
        // from a separate file.
        return buildSnippetsWithReplacementMap(snippet, variableReplacementMap);
    }

    /**
     * Given a quick app field facade and its index, this method will return the sail code
     * comprising the dynamic control that should appear in a grid column.
     *
     * @param fieldFacade           - QuickAppFieldFacade for the field
     * @param ruleReferences        - RuleReferences needed for the snippet generation
     * @param index                 - index of the field
     * @return String of the sail code snippet
     */
    String buildGridColumn(QuickAppFieldFacade fieldFacade, MainEmbeddedForm.RuleReferences ruleReferences, int index) {
        QuickAppFieldType type = fieldFacade.getType();
        // The priority field uses its own grid snippet and needs the priority icon rule UUID.
        if (type == SINGLE_SELECT && index == 2) {
            return buildSimpleStringFromSnippetWithRules(fieldFacade, singleSelectGridColumnPriority, ruleReferences);
        } else if (type == MULTIPLE_SELECT || type == USER) {
            return buildSimpleStringFromSnippetWithRules(fieldFacade, gridColumnTable.get(type), ruleReferences);
        }
        // Remaining types need only the field and display names; the display name is not escaped
        // on this path.
        String snippet = gridColumnTable.get(type);
        return buildSimpleStringFromSnippet(fieldFacade, snippet);
    }

    /**
     * Given a quick app field facade, this method will return the sail code
     * comprising the dynamic control that should appear in a search filter.
     *
     * @param fieldFacade        - QuickAppFieldFacade for the field
     * @return String of the sail code snippet
     */
    String buildSearchFilter(QuickAppFieldFacade fieldFacade) {
        QuickAppFieldType type = fieldFacade.getType();
        String snippet = searchFilterTable.get(type);
        return buildSimpleStringFromSnippet(fieldFacade, snippet);
    }

    /**
     * This is a helper function to build simple snippets from table given
     * the field facade and the rule references.
     *
     * @param fieldFacade
     * @param snippet
     * @param ruleReferences
     * @return the substituted snippet
     */
    private String buildSimpleStringFromSnippetWithRules(
            QuickAppFieldFacade fieldFacade,
            String snippet,
            MainEmbeddedForm.RuleReferences ruleReferences) {
        String fieldName = fieldFacade.getSanitizedFieldName();
        String displayName = fieldFacade.getDisplayName();

        // Guava's ImmutableMap rejects null values, so all four rule UUIDs must be non-null even
        // when the snippet uses none of them.
        Map<String, String> substitutions = ImmutableMap.<String, String>builder()
                .put(DISPLAY_NAME.getKey(), displayName)
                .put(FIELD_NAME.getKey(), fieldName)
                // Additional rules references
                .put(GET_PRIORITY_ICON_RULE_UUID.getKey(), ruleReferences.getPriorityIconRuleUuid)
                .put(USER_RECORD_LINK_RULE_UUID.getKey(), ruleReferences.userRecordLinkRuleUuid)
                .put(FORMAT_NAME_RULE_UUID.getKey(), ruleReferences.formatNameRuleUuid)
                .put(FORMAT_NESTED_MULTIPLE_RULE_UUID.getKey(), ruleReferences.formatNestedMultipleRuleUuid)
                .build();

        return buildSnippetsWithReplacementMap(snippet, substitutions);
    }

    /**
     * This is a helper function to build simple snippets from table given
     * the field facade.
     *
     * @param fieldFacade
     * @param snippet
     * @return the substituted snippet
     */
    private String buildSimpleStringFromSnippet(QuickAppFieldFacade fieldFacade, String snippet) {
        String fieldName = fieldFacade.getSanitizedFieldName();
        String displayName = fieldFacade.getDisplayName();

        // ImmutableMap rejects nulls, so a null display name or field name throws here.
        Map<String, String> substitutions = ImmutableMap.<String, String>builder()
                .put(DISPLAY_NAME.getKey(), displayName)
                .put(FIELD_NAME.getKey(), fieldName)
                .build();

        return buildSnippetsWithReplacementMap(snippet, substitutions);
    }

    /**
     * Given a map of variable replacement key-value pairs,
     * this method will find and replace the substitution variables in the snippet
     * and return the substituted result.
     *
     * @param snippet
     * @param variableReplacementMap
     * @return the substituted snippet
     */
    private String buildSnippetsWithReplacementMap(String snippet, Map<String, String> variableReplacementMap) {
        // Encoded and decoded as UTF-8 on both sides, so non-ASCII display text survives the byte
        // stream round trip.
        InputStream byteStream = new ByteArrayInputStream(snippet.getBytes(StandardCharsets.UTF_8));
        VariableReplacementInputStream replacementStream =
                new VariableReplacementInputStream(byteStream, variableReplacementMap);
        try {
            return IOUtils.toString(replacementStream, StandardCharsets.UTF_8.toString());
        } catch (IOException ioe) {
            LOG.error("Failed to build dynamic interface control due to IO exception", ioe);
            // Logged first, then rethrown unchecked so callers need no IOException handling.
            throw new AppianObjectRuntimeException(
                    "Error occurred while creating a dynamic control for QuickApps", ioe);
        }
    }

    /**
     * This method gets the list field validation rule to be added corresponding
     * to text or paragraphs.
     *
     * @param bundle     - The resource bundle with translated keys
     * @param key        - ParameterizedTranslatableKey
     * @param fieldName  - String
     * @return String of the validation rule
     */
    private String getValidationsForTextOrParagraph(
            ResourceBundle bundle,
            TemplateKeys.ParameterizedTranslatableKey key,
            String fieldName
    ) {
        String value = BundleUtils.getText(bundle, key.getKeyValue());
        // The translated message gets one argument, the length expression; field "title" gives
        // "len(ri!record.title)" as {0}.
        return new SailMessageFormat(value).format(new String[]{"len(ri!record." + fieldName + ")"});
    }

    /**
     * This method composes the sail function for a read only single select fields.
     *
     * @param displayName            - String of the attribute display name
     * @param fieldName              - String of the attribute field name
     * @param getPriorityIconRuleUuid - UUID of the get priority icon rule
     * @return String of the complete function ready to be inserting into the template form
     */
    private String buildReadOnlySingleSelectSnippetPriority(String displayName, String fieldName, String getPriorityIconRuleUuid) {

        Map<String, String> substitutions = ImmutableMap.<String, String>builder()
                .put(DISPLAY_NAME.getKey(), doubleEscape(displayName))
                .put(FIELD_NAME.getKey(), fieldName)
                .put(GET_PRIORITY_ICON_RULE_UUID.getKey(), getPriorityIconRuleUuid)
                .build();

        // StrSubstitutor replaces ${key} tokens and, by default, treats "$${" as an escaped
        // literal "${", which doubleEscape relies on.
        StrSubstitutor substitutor = new StrSubstitutor(substitutions);

        // The filled snippet is indented via MainEmbeddedForm.indent with level 2 before it
        // becomes the readOnlySingleSelect value.
        return MainEmbeddedForm.indent(substitutor.replace(singleSelectReadOnlyPriority), 2);
    }

    /**
     * This method composes the sail function for a read only single select fields.
     *
     * @param displayName            - String of the attribute display name
     * @param fieldName              - String of the attribute field name
     * @return String of the complete function ready to be inserting into the template form
     */
    private String buildReadOnlySingleSelectSnippetGeneric(String displayName, String fieldName) {

        Map<String, String> substitutions = ImmutableMap.<String, String>builder()
                .put(DISPLAY_NAME.getKey(), doubleEscape(displayName))
                .put(FIELD_NAME.getKey(), fieldName)
                .build();

        StrSubstitutor substitutor = new StrSubstitutor(substitutions);

        return MainEmbeddedForm.indent(substitutor.replace(singleSelectReadOnlyGeneric), 2);
    }

    /**
     * This function turns every instance of `${` into `$${`
     * so that the names cannot be resolved as property variables.
     *
     * @param name
     * @return the escaped name
     */
    private static String doubleEscape(String name) {
        // Example: "Cost ${a}" becomes "Cost $${a}", which substitution turns back into the
        // literal text "Cost ${a}".
        return name.replace("${", "$${");
    }
}
