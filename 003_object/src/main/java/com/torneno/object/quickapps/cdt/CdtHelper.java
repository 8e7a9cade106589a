/*
 * Builds and stores the data types for a quick app: one main record type, one change-log type, and
 * one lookup type for each select field. Each create method takes a fresh builder from the
 * injected factory and sets a name, namespace, description, table annotation and primary key
 * before adding fields. It persists through the admin type service and XSD importer it is given,
 * reloads the stored Datatype by the returned id through the injected type service, and wraps it
 * in CdtData with its category. The static sanitize methods are also called by the metrics logger
 * to find entities by name, so type naming must stay in step with it.
 */
package com.torneno.object.quickapps.cdt;

import com.torneno.object.exceptions.AppianObjectActionException;
import com.torneno.object.quickapps.backend.QuickAppField;
import com.torneno.object.quickapps.backend.QuickAppFieldFacade;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.config.xsd.XsdPreviewAndImporter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class CdtHelper {

    /**
     * Field names shared by every lookup type built in createLookupDatatype; they are public so
     * callers can address those fields.
     */
    public static final String VALUE_FIELD_NAME = "value";
    public static final String ORDER_FIELD_NAME = "order";
    public static final String ACTIVE_FIELD_NAME = "active";
    /**
     * Suffix appended to the sanitized base name of the change type, for example "Invoice" becomes
     * "InvoiceChange"; the metrics logger rebuilds the same name from it.
     */
    public static final String CHANGE_CDT_APPENDIX = "Change";
	
	private static final String LOOKUP_CDT_DESC_PREFIX = "Lookup table for ";
	private static final String DEFAULT_MAIN_CDT_NAME = "Record";
	/**
	 * Equal to the main default, so a record name that sanitizes to nothing gives the main type
	 * "Record" and the change type "RecordChange".
	 */
	private static final String DEFAULT_CHANGE_CDT_NAME = "Record";
	private static final String DEFAULT_FIELD_CDT_NAME = "Field";
	/**
	 * Matches one character that is not a letter or underscore; sanitizeCdtName uses it to strip
	 * leading digits, dots and dashes.
	 */
	private static final Pattern INVALID_STARTING_CHAR = Pattern.compile("[^A-Za-z_]");

	private static final String COLUMN_ANNOTATION = "@Column(name=\"%s\")";
	private static final String TABLE_ANNOTATION = "@Table(name=\"%s\")";
	/**
	 * The three placeholders are filled in order with the join table, the join column and the
	 * inverse join column.
	 */
	private static final String MULTI_LOOKUP_ANNOTATIONS =
			"@ManyToMany(indexed=false) " +
			"@JoinTable(name=\"%s\", joinColumns=@JoinColumn(name=\"%s\"), " +
			"inverseJoinColumns=@JoinColumn(name=\"%s\"))";

	private final CdtContext quickAppContext;
	private final CdtBuilderFactory cdtBuilderFactory;
	private final TypeService typeService;

	public CdtHelper(CdtContext quickAppContext, CdtBuilderFactory cdtBuilderFactory, TypeService typeService) {
		this.quickAppContext = quickAppContext;
		this.cdtBuilderFactory = cdtBuilderFactory;
		this.typeService = typeService;
	}

	/**
	 * Field order in the type is primary key, then the given fields in list order, then five
	 * reserved audit fields. The map must already hold the lookup type id for each select field,
	 * and the id type for each record field, keyed by sanitized field name.
	 */
	public CdtData createMainDatatype(List<QuickAppFieldFacade> fieldFacades, Map<String, Long> fieldNameToLookupDtIdMap,
			TypeService adminTypeService, XsdPreviewAndImporter previewAndImporter) throws AppianObjectActionException {

		// Falls back to "Record" when the record name is empty or has no usable characters.
		String cdtName = sanitizeMainCdtName(quickAppContext.getTitleCasedRecordName());
		String description = "Structure of a single " + quickAppContext.getLowerCasedRecordName();

		CdtBuilder builder = cdtBuilderFactory.getBuilder()
				.withName(cdtName)
				.withNamespace(quickAppContext.getNamespace())
				.withDescription(description)
				.withAnnotation(String.format(TABLE_ANNOTATION, quickAppContext.getMainTableName()))
				.withPrimaryKey();

		// An unsupported field type throws IllegalArgumentException. It is unchecked, so it
		// escapes past the declared checked exception and leaves the builder unpersisted.
		for (QuickAppFieldFacade fieldFacade : fieldFacades) {
			addFieldByType(builder, fieldFacade, fieldNameToLookupDtIdMap);
		}

		// These names come from ReservedMainCdtField. Its ID entry is not added here.
		builder
				.withIntegerField(ReservedMainCdtField.FOLDER_ID.getFieldName())
				.withTextField(ReservedMainCdtField.CREATED_BY.getFieldName())
				.withDateTimeField(ReservedMainCdtField.CREATED_ON.getFieldName())
				.withTextField(ReservedMainCdtField.UPDATED_BY.getFieldName())
				.withDateTimeField(ReservedMainCdtField.UPDATED_ON.getFieldName());

		Long id = builder.persist(adminTypeService, previewAndImporter);
		// The id from persist is resolved through the injected type service, not the admin one
		// passed in.
		Datatype datatype = typeService.getType(id);

		return new CdtData(CdtData.Category.MAIN, datatype);
	}

	private void addFieldByType(CdtBuilder builder, QuickAppFieldFacade fieldFacade,
                                Map<String, Long> fieldNameToLookupDtIdMap) {
		String fieldName = fieldFacade.getSanitizedFieldName();
		String columnName = fieldFacade.getField().getColumnName();
		// For example, column first_name gives @Column(name="first_name"), which is shared by the
		// plain-typed cases below.
		String columnAnnotation = String.format(COLUMN_ANNOTATION, columnName);

		switch(fieldFacade.getType()) {
			case TEXT:
			// A user field is stored as text, like TEXT.
			case USER: {
				builder.withTextField(fieldName, columnAnnotation);
				break;
			}
			case PARAGRAPH: {
				// The paragraph builder method receives the bare column name, not the formatted
				// @Column annotation.
				builder.withParagraphField(fieldName, columnName);
				break;
			}
			case DATE: {
				builder.withDateField(fieldName, columnAnnotation);
				break;
			}
			case DATE_TIME: {
				builder.withDateTimeField(fieldName, columnAnnotation);
				break;
			}
			case NUMBER: {
				builder.withDoubleField(fieldName, columnAnnotation);
				break;
			}
			case SINGLE_SELECT: {
				Long lookupDtId = fieldNameToLookupDtIdMap.get(fieldName);
				// Single select becomes a non-list reference to the lookup type. It joins on this
				// field's column, with REFRESH cascade.
				builder.withTypedField(lookupDtId, fieldName, false, "@JoinColumn(name=\"" + columnName
						+ "\") @ManyToOne(cascade=REFRESH)");
				break;
			}
			case MULTIPLE_SELECT: {
				Long lookupDtId = fieldNameToLookupDtIdMap.get(fieldName);
				QuickAppField field = fieldFacade.getField();
				String joinTableName = field.getJoinTableName();
				String joinColumnName = field.getColumnName();
				String inverseJoinColumnName = field.getInverseJoinColumnName();
				// For example, join table t_j, column rec_id and inverse val_id give
				// @ManyToMany(indexed=false) @JoinTable(name="t_j",
				// joinColumns=@JoinColumn(name="rec_id"),
				// inverseJoinColumns=@JoinColumn(name="val_id")).
				String annotations = String.format(
						MULTI_LOOKUP_ANNOTATIONS, joinTableName, joinColumnName, inverseJoinColumnName);
				// The true flag makes this field a list of lookup values.
				builder.withTypedField(lookupDtId, fieldName, true, annotations);
				break;
			}
			case RECORD: {
				// For record fields the map holds the type of the referenced key rather than a
				// lookup type id. Any value other than STRING or INTEGER, including null, adds no
				// field.
				Long idType = fieldNameToLookupDtIdMap.get(fieldName);
				if (AppianTypeLong.STRING.equals(idType)) {
					builder.withTextField(fieldName, columnAnnotation);
				} else if (AppianTypeLong.INTEGER.equals(idType)) {
					builder.withIntegerField(fieldName, columnAnnotation);
				}
				break;
			}
			default: {
				throw new IllegalArgumentException("Unsupported field type: " + fieldFacade.getType());
			}
		}
	}

	public CdtData createChangeDatatype(TypeService adminTypeService, XsdPreviewAndImporter previewAndImporter)
			throws AppianObjectActionException {

		String titleCasedRecordName = sanitizeChangeCdtName(quickAppContext.getTitleCasedRecordName());
		// The base name is sanitized before the suffix is added, so an empty record name yields
		// "RecordChange".
		String cdtName = new StringBuilder(titleCasedRecordName).append(CHANGE_CDT_APPENDIX).toString();
		String description = "Records a change to a " + quickAppContext.getLowerCasedRecordName();

		// Create the change CDT (with no reference to the primary CDT)
		Long id = cdtBuilderFactory.getBuilder()
				.withName(cdtName)
				.withNamespace(quickAppContext.getNamespace())
				.withDescription(description)
				.withAnnotation(String.format(TABLE_ANNOTATION, quickAppContext.getChangeTableName()))
				.withPrimaryKey()
				.withIntegerField("recordId")
				.withTextField("who")
				.withTextField("action")
				.withParagraphField("details")
				.withDateTimeField("when")
				.persist(adminTypeService, previewAndImporter);

		Datatype datatype = typeService.getType(id);

		return new CdtData(CdtData.Category.CHANGE, datatype);
	}

	/*
	 * Creates a Lookup CDT for a given QuickAppField.
	 */
	public CdtData createLookupDatatype(QuickAppFieldFacade fieldFacade, TypeService adminTypeService,
			XsdPreviewAndImporter previewAndImporter) throws AppianObjectActionException {

		String titleCasedFieldName = fieldFacade.getTitleCasedCdtFieldName();
		// Record and field names are joined before sanitizing, for example "Invoice" + "Status"
		// gives "InvoiceStatus"; if nothing survives, the name is "Field".
		String cdtName = sanitizeCdtName(
				quickAppContext.getTitleCasedRecordName() + titleCasedFieldName, DEFAULT_FIELD_CDT_NAME);
		// This yields text such as "Lookup table for invoice status". StringUtils.lowerCase
		// returns null for a null display name, and that appends as "null".
		String description = new StringBuilder(LOOKUP_CDT_DESC_PREFIX)
				.append(quickAppContext.getLowerCasedRecordName()).append(" ")
				.append(StringUtils.lowerCase(fieldFacade.getDisplayName())).toString();

		// The table name comes from the field's own lookup table name, not from the context.
		Long id = cdtBuilderFactory.getBuilder()
				.withName(cdtName)
				.withNamespace(quickAppContext.getNamespace())
				.withDescription(description)
				.withAnnotation(String.format(TABLE_ANNOTATION, fieldFacade.getField().getLookupTableName()))
				.withPrimaryKey()
				.withTextField(VALUE_FIELD_NAME)
				.withIntegerField(ORDER_FIELD_NAME)
				.withBooleanField(ACTIVE_FIELD_NAME)
				.persist(adminTypeService, previewAndImporter);

		Datatype datatype = typeService.getType(id);

		return new CdtData(CdtData.Category.LOOKUP, datatype, fieldFacade);
	}

	/**
	 * Returns a CDT name with all characters other than letters, digits, underscores, dashes, or dots
	 * removed, starting with a letter or underscore. If the name can't be sanitized, then return
	 * the default value of "Record".
	 */
	public static String sanitizeMainCdtName(String titleCasedRecordName) {
		// The metrics logger calls this with the same input to find the main entity, so any change
		// here must keep both in step.
		return sanitizeCdtName(titleCasedRecordName, DEFAULT_MAIN_CDT_NAME);
	}

	/**
	 * Returns the sanitized CDT name base for the change CDT, without the "Change" appendix.
	 */
	public static String sanitizeChangeCdtName(String titleCasedRecordName) {
		// Uses the same default as the main name, so both bases are equal for the same record
		// name.
		return sanitizeCdtName(titleCasedRecordName, DEFAULT_CHANGE_CDT_NAME);
	}

	/**
	 * Returns a CDT name with all characters other than letters, digits, underscores, dashes, or dots
	 * removed, starting with a letter or underscore. If the name can't be sanitized, then return
	 * the default value.
	 */
	public static String sanitizeCdtName(String name, String defaultName) {
		// The empty check runs before trimming, so an all-space name passes it and falls through
		// to the default at the end; a null name throws NullPointerException here.
		if (name.isEmpty()) {
			return defaultName;
		}

		// Inner spaces are removed too. For example, "2nd Order-Form!" becomes "2ndOrder-Form".
		String sanitized = name.trim().replaceAll("[^A-Za-z0-9\\.\\-_]", "");
		// Strips one leading character per pass until a letter or underscore leads. For example,
		// "2ndOrder-Form" becomes "ndOrder-Form" and "-.9x" becomes "x".
		while(!sanitized.isEmpty() &&
				INVALID_STARTING_CHAR.matcher(String.valueOf(sanitized.charAt(0))).matches()) {
			sanitized = sanitized.substring(1);
		}
		return sanitized.isEmpty() ? defaultName : sanitized;
	}

	/**
	 * Names of the fields every main type carries besides the user's own fields; id is listed
	 * although createMainDatatype does not add it by name.
	 */
	public enum ReservedMainCdtField {
		ID("id"),
		FOLDER_ID("folderId"),
		CREATED_BY("createdBy"),
		CREATED_ON("createdOn"),
		UPDATED_BY("updatedBy"),
		UPDATED_ON("updatedOn");

		private String fieldName;

		private ReservedMainCdtField(String fieldName) {
			this.fieldName = fieldName;
		}

		public String getFieldName() {
			return this.fieldName;
		}

		/**
		 * Returns a new list of all six names in declaration order on each call.
		 */
		public static List<String> getAllFieldNames() {
			return Arrays.asList(ReservedMainCdtField.values())
					.stream()
					.map(field -> field.getFieldName())
					.collect(Collectors.toList());
		}
	}

	/**
	 * Reserved table names "main" and "change"; getAllTableNames returns both in declaration
	 * order.
	 */
	public enum ReservedTableName {
		MAIN("main"),
		CHANGE("change");

		String tableName;

		private ReservedTableName(String tableName) {
			this.tableName = tableName;
		}

		public String getTableName() {
			return tableName;
		}

		public static List<String> getAllTableNames() {
			return Arrays.asList(ReservedTableName.values())
					.stream()
					.map(table -> table.getTableName())
					.collect(Collectors.toList());
		}
	}

}
