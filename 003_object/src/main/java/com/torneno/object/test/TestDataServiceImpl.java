/*
 * Persists and loads rule test data. On save, each test case's typed value goes through the
 * storage adapter, is serialized to compact XML and is stored by the DAO as one row per case. Each
 * row is keyed by the test data id plus a 1-based case number. Loading reverses this path: stored
 * XML is converted back to typed values in one batch, falling back to per-row conversion when the
 * batch fails, and then the adapter's post-load step runs. Test cases whose value is null are
 * dropped on both save and load, and every public method runs in a transaction with the current
 * user required in the primary data source.
 */
package com.torneno.object.test;

import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Lists.newArrayListWithCapacity;

import com.torneno.common.xml.XmlFormat;
import com.torneno.core.expr.portable.Type;
import com.torneno.object.test.TestData.TestCase;
import com.torneno.object.test.conversion.BatchedXmlConverter;
import com.torneno.security.user.service.EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.RuleInputTestConfig;
import com.torneno.type.cdt.RuleTestConfig;
import com.torneno.type.xmlconversion.DatatypeValueXmlConverter;
import com.torneno.type.xmlconversion.exceptions.FromXmlConversionException;
import com.torneno.type.xmlconversion.exceptions.ToXmlConversionException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.springframework.transaction.annotation.Transactional;

public final class TestDataServiceImpl implements TestDataService {
  private static final Logger LOG = Logger.getLogger(TestDataServiceImpl.class);

  private final PersistedTestDataDao dao;
  private final TypeService typeService;
  private final TestDataStorageAdapter testDataStorageAdapter;
  /**
   * Type id of the rule test config type, resolved once at construction and used to recognize an
   * empty default test case before saving.
   */
  private final Long ruleTestConfigTypeId;

  public TestDataServiceImpl(PersistedTestDataDao testDataDao, TypeService typeService, TestDataStorageAdapter testDataStorageAdapter) {
    this.dao = Objects.requireNonNull(testDataDao);
    this.typeService = Objects.requireNonNull(typeService);
    this.testDataStorageAdapter = testDataStorageAdapter;

    this.ruleTestConfigTypeId = Type.getType(RuleTestConfig.QNAME).getTypeId();
  }

  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  @Override
  public List<Long> saveTestData(TestDataId testDataId, List<TypedValue> testDataTvs) {
    // Builds test data from the typed values and saves it through the single-object overload, so
    // the default-case check and the adapter step apply here too.
    return saveTestData(TestData.createTestDataFromTypedValues(testDataId, testDataTvs));
  }

  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  @Override
  public List<Long> saveTestData(TestData testData) {
    // A lone unnamed rule test config with no input values counts as empty: nothing is written and
    // an empty id list comes back.
    if (isNullDefaultTestCase(testData)) {
      return newArrayList();
    }

    // The adapter rewrites expression values into their stored form; serialization below reads
    // only the adapted cases, while the id is taken from the original test data.
    TestData adaptedTestData = testDataStorageAdapter.preStore(testData);

    TestDataId testDataId = testData.getTestDataId();
    List<PersistedTestData> serializedTestCases = newArrayListWithCapacity(adaptedTestData.getTestCaseValues().size());
    // Case numbers start at 1 and advance only for saved cases, so values [a, null, b] are stored
    // as cases 1 and 2.
    int currentTestCase = 1;
    for (TypedValue testDataTv : adaptedTestData.getTestCaseValues()) {
      if (null == testDataTv.getValue()) {
        continue;
      }

      // The qualified name of the value's instance type is stored with each row; loading looks up
      // the conversion type by this name.
      QName testDataQName = typeService.getType(testDataTv.getInstanceType()).getQualifiedName();
      String serializedData;
      try {
        serializedData = DatatypeValueXmlConverter.convertToXmlString(testDataTv, testDataQName, XmlFormat.COMPACT, typeService);
      } catch (ToXmlConversionException e) {
        // A serialization failure aborts the whole save with IllegalArgumentException, and since
        // rows are written only after the loop, none of this test data's cases is created.
        throw new IllegalArgumentException("Invalid TestData object specified: " + testData, e);
      }
      TestCaseId testCaseId = new TestCaseId(testDataId, currentTestCase++);
      PersistedTestData testDataPersistenceObject = new PersistedTestData(testCaseId, serializedData, testDataQName);
      serializedTestCases.add(testDataPersistenceObject);
    }

    // Returns the generated ids in the order the cases were numbered.
    return savePersistedTestData(serializedTestCases);
  }

  /*
   * True when the test data holds a single unnamed rule test config whose rule inputs all have null values.
   * Such a default test case is not saved.
   */
  private boolean isNullDefaultTestCase(TestData testData) {
    List<TestData.TestCase> testCases = testData.getTestCases();
    if (testCases.size() != 1) {
      return false;
    }

    TypedValue defaultTestCase = testCases.get(0).getTypedValue();
    // Only a value whose type id matches the rule test config type can be the empty default;
    // anything else is treated as real data.
    if (!this.ruleTestConfigTypeId.equals(defaultTestCase.getTypeRef().getId())) {
      return false;
    }

    RuleTestConfig defaultTestConfig = new RuleTestConfig(defaultTestCase, typeService);
    if (!Strings.isNullOrEmpty(defaultTestConfig.getName())) {
      return false;
    }

    // Null entries and inputs with a null typed value or null inner value all count as empty; one
    // input carrying a value keeps the case.
    for (RuleInputTestConfig ruleInput : defaultTestConfig.getRuleInputTestConfigs()) {
      if (null != ruleInput) {
        TypedValue ruleInputValue = ruleInput.getValue();
        if (null != ruleInputValue && null != ruleInputValue.getValue()) {
          return false;
        }
      }
    }

    return true;
  }

  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  @Override
  public List<Long> saveTestData(List<TestData> testData) {
    List<Long> ids = newArrayListWithCapacity(testData.size());
    for (TestData testCase : testData) {
      // Ids from all test data are concatenated in input order, and a test data skipped as an
      // empty default adds none.
      ids.addAll(saveTestData(testCase));
    }
    return ids;
  }

  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  @Override
  public void deleteTestData(List<TestDataId> testDataIds) {
    for (TestDataId testDataId : testDataIds) {
      deleteTestData(testDataId);
    }
  }

  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  @Override
  public void deleteTestData(TestDataId testDataId) {
    dao.deleteTestData(testDataId);
  }

  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  @Override
  public Optional<TestData> loadTestData(TestDataId testDataId) {
    Objects.requireNonNull(testDataId, "Cannot look up test data for null id");
    // An empty row list or any failure during conversion or post-load leaves data null, which is
    // reported here as an empty Optional.
    List<PersistedTestData> persistedTestData = dao.getTestData(testDataId);
    TestData data = generateTestData(testDataId, persistedTestData);
    if (data == null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("No TestData found for: " + testDataId);
      }
      return Optional.empty();
    }
    return Optional.of(data);
  }

  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  @Override
  public List<TestData> loadTestData(List<TestDataId> testDataIds) {
    List<List<PersistedTestData>> persistedTestCases = dao.getTestData(testDataIds);
    int numTestDataIds = testDataIds.size();
    List<TestData> testData = newArrayListWithCapacity(numTestDataIds);
    for (int i = 0; i < numTestDataIds; i++) {
      // Pairs ids and row lists by index, so the DAO must return one row list per id in the same
      // order; the result holds null where no test data could be built.
      testData.add(generateTestData(testDataIds.get(i), persistedTestCases.get(i)));
    }
    return testData;
  }

  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  @Override
  public TestCase getTestCase(Long id) {
    PersistedTestData persistedTestCase = dao.get(id);
    try {
      // Conversion errors are logged and yield null instead of an exception; a stored value that
      // converts to null also yields null.
      return getTestCase(persistedTestCase);
    } catch (FromXmlConversionException e) {
      LOG.debug("Unable to convert from XML to TypedValue for a test case of content with UUID " + persistedTestCase.getObjectUuid()
          + ". Test data for that case will be lost. XML:\n" + persistedTestCase.getSerializedTestData(), e);
      return null;
    }
  }

  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  @Override
  public List<TestCase> getTestCases(Set<Long> ids) {
    List<PersistedTestData> persistedTestCases = dao.get(ids);
    List<TestCase> testCases = generateTestCases(persistedTestCases);
    // Turns the null that generateTestCases returns for no rows into an empty list.
    return testCases == null ? newArrayList() : testCases;
  }

  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  @Override
  @VisibleForTesting
  public void deleteAllTestDataForObjectType(QName typeQName) {
    dao.deleteAllTestDataForObjectType(typeQName);
  }

  /**
   * Any exception, including one from the adapter's post-load step, is logged at debug level and
   * turns into null, so callers see missing data rather than an error.
   */
  private TestData generateTestData(TestDataId testDataId, List<PersistedTestData> data) {
    try {
      List<TestCase> testCases = generateTestCases(data);
      TestData testData = TestData.createTestDataFromTestCases(testDataId, testCases);
      return testDataStorageAdapter.postLoad(testData);
    } catch (Exception e) {
      LOG.debug("Unable to generate test data for content with UUID " + testDataId.getObjectUuid()
          + ". Test data will be lost", e);
      return null;
    }
  }

  private List<TestCase> generateTestCases(List<PersistedTestData> data) {
    // Null or empty input returns null rather than an empty list; the public callers map this to
    // empty results.
    if (data == null || data.size() == 0) {
      return null;
    }

    List<String> serializedTestCases = newArrayListWithCapacity(data.size());
    for (PersistedTestData testCase : data) {
      serializedTestCases.add(testCase.getSerializedTestData());
    }

    List<TestCase> testCases;
    try {
      // The batch converter must return one value per input string in the same order, because
      // index i pairs each converted value with row i.
      List<TypedValue> convertedTestCases = BatchedXmlConverter.convertFromNonVariantXml(serializedTestCases, typeService);
      testCases = newArrayListWithCapacity(data.size());
      for (int i = 0; i < data.size(); i++) {
        // Cases whose converted value is null are dropped, so the result can be shorter than the
        // row list.
        if (convertedTestCases.get(i).getValue() != null) {
          testCases.add(new TestCase(data.get(i).getId(), convertedTestCases.get(i), data.get(i).getTestDataId()));
        }
      }
    } catch (Exception e) {
      LOG.debug("Unable to convert from XML to TypedValue in batch, falling back to individual conversion");
      // Any batch failure discards the partial result and retries each row on its own, so one bad
      // row does not lose the others.
      testCases = convertFromXmlUnbatched(data);
    }
    return testCases;
  }

  /**
   * Fallback for when batch conversion fails: converts each test case on its own, skipping the ones that fail
   */
  private List<TestCase> convertFromXmlUnbatched(List<PersistedTestData> testData) {
    List<TestCase> convertedTestData = newArrayListWithCapacity(testData.size());
    for (PersistedTestData persistedTestCase : testData) {
      try {
        TestCase testCase = getTestCase(persistedTestCase);
        if (testCase != null) {
          convertedTestData.add(testCase);
        }
      } catch (FromXmlConversionException e) {
        LOG.debug("Unable to convert from XML to TypedValue for a test case of content with UUID " + persistedTestCase.getObjectUuid()
            + ". Test data for that case will be lost. XML:\n" + persistedTestCase.getSerializedTestData(), e);
      }
    }
    return convertedTestData;
  }

  /**
   * Converts one row using the type found by the stored qualified name; returns null when the
   * converted value is null and throws when the XML cannot be converted.
   */
  private TestCase getTestCase(PersistedTestData persistedTestCase) throws FromXmlConversionException {
    TypedValue convertedXml = null;
    String xmlString = persistedTestCase.getSerializedTestData();
    Datatype conversionType = typeService.getTypeByQualifiedName(persistedTestCase.getTestDataTypeQName());
    convertedXml =
        DatatypeValueXmlConverter.convertFromXml(xmlString, conversionType, typeService);
    if (convertedXml.getValue() != null) {
      return new TestCase(persistedTestCase.getId(), convertedXml, persistedTestCase.getTestDataId());
    }
    return null;
  }

  @Transactional
  @RequiresCurrentUserInPrimaryDataSource
  @Override
  public void deleteAllNonSystem() {
    dao.deleteAllNonSystem();
  }

  private Long savePersistedTestData(PersistedTestData testData) {
    // The DAO returns the generated key as a plain object, which is cast here to Long.
    return (Long) dao.create(testData);
  }

  private List<Long> savePersistedTestData(List<PersistedTestData> testData) {
    List<Long> ids = newArrayListWithCapacity(testData.size());
    for (PersistedTestData testCase : testData) {
      ids.add(savePersistedTestData(testCase));
    }
    return ids;
  }
}
