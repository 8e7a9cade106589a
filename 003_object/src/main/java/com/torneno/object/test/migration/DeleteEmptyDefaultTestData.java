/*
 * Deletes ContentFreeformRule test data that is the only row for its object version and whose XML
 * holds no name and no non-empty input value, together with the rows that refer to it. execute
 * first collects candidate ids with a grouped query and splits them into batches of 100. For each
 * batch it loads the stored XML and decides per row through getShouldDeleteTestData. It then
 * deletes from test_result, test_queue and test_data in that order. setUp must run before execute
 * because it creates the DocumentBuilderFactory that getShouldDeleteTestData reads, and rows whose
 * XML fails to parse are deleted as well.
 */
package com.torneno.object.test.migration;

import com.torneno.core.expr.portable.Type;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is a custom data migration step that deletes `ContentFreeformRule` test data which is the only
 * test case of its object and whose data is entirely blank (empty name and only empty input values).
 *
 * Test data that cannot be parsed is deleted as well.
 */
@SuppressWarnings("unused")
public class DeleteEmptyDefaultTestData implements CustomTaskChange {
  private final static Logger LOG = Logger.getLogger(DeleteEmptyDefaultTestData.class);

  /**
   * Groups rows by object type, uuid and version and keeps only groups with exactly one row; such
   * a group has a single row, so SUM(id) is that row's own id, e.g. a lone row with id 42 yields
   * 42.
   */
  private static final String SELECT_BY_FREQUENCY = "SELECT id FROM\n" +
          "(\n" +
          "  SELECT SUM(id) AS id, obj_type, obj_uuid, obj_version_id, count(*) as frequency\n" +
          "  FROM test_data\n" +
          "  WHERE obj_type = ?\n" +
          "  GROUP BY obj_type, obj_uuid, obj_version_id\n" +
          ") temp\n" +
          "WHERE frequency=1";
  private static final String RULE_TYPE_QNAME = Type.CONTENT_FREEFORM_RULE.getQName().toString();
  /**
   * Upper bound on how many ids go into each IN list in the select and delete statements.
   */
  private static final int BATCH_SIZE = 100;
  private static final String ID_COLUMN_NAME = "id";
  private static final String DATA_COLUMN_NAME = "data";

  /**
   * Created in setUp and reused by every getShouldDeleteTestData call; it stays null until setUp
   * runs.
   */
  private DocumentBuilderFactory factory;

  @Override
  public void setUp() throws SetupException {
    factory = DocumentBuilderFactory.newInstance();
    // Do not resolve external entities or DTDs of the stored test data
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException e) {
      // If the parser rejects one of these features, the factory is still used for parsing and
      // this warning is the only trace.
      LOG.warn("Could not disable external entity resolution", e);
    }
    factory.setXIncludeAware(false);
    factory.setExpandEntityReferences(false);
  }

  @Override
  public void setFileOpener(ResourceAccessor resourceAccessor) {
    // Intentional no OP
  }

  @Override
  public ValidationErrors validate(Database database) {
    // Intentional no OP
    return null;
  }

  @Override
  public void execute(Database database) throws CustomChangeException {
    List<Integer> ids = Lists.newArrayList();
    JdbcConnection databaseConnection = (JdbcConnection) database.getConnection();
    try (PreparedStatement selectIdsByFrequency = databaseConnection.prepareStatement(SELECT_BY_FREQUENCY)) {
      selectIdsByFrequency.setString(1, RULE_TYPE_QNAME);
      try (ResultSet resultSet = selectIdsByFrequency.executeQuery()) {
        while (resultSet.next()) {
          Integer id = resultSet.getInt(ID_COLUMN_NAME);
          ids.add(id);
        }
      }
    } catch (SQLException | DatabaseException e) {
      throw new CustomChangeException("Failed to get ids by frequency", e);
    }

    // Nothing to check when no object version has exactly one test case.
    if (ids.isEmpty()) {
      LOG.info("No objects found where there was only one test case");
      return;
    }

    // Lists.partition yields consecutive views of at most BATCH_SIZE ids, so 250 ids give batches
    // of 100, 100 and 50, each selected and deleted on its own.
    List<List<Integer>> smallerIdPartitions = Lists.partition(ids, BATCH_SIZE);
    for (List<Integer> idPartition : smallerIdPartitions) {
      deleteEmptyDefaultTestData(databaseConnection, idPartition);
    }
  }

  /**
   * Loads id and XML for one batch, keeps the ids the predicate marks for deletion, and removes
   * them from the referring tables before test_data itself.
   */
  private void deleteEmptyDefaultTestData(JdbcConnection databaseConnection, List<Integer> idPartition) throws CustomChangeException {
    List<Integer> idsToDelete = Lists.newArrayList();
    // The ids are Integers from the grouped query joined as a comma list, e.g. [3, 7] gives WHERE
    // id IN (3,7).
    String selectIdAndDataSql = new StringBuilder("SELECT " + ID_COLUMN_NAME + ", " + DATA_COLUMN_NAME + " FROM test_data WHERE id IN (")
            .append(idPartition.stream().map(Object::toString).collect(Collectors.joining(",")))
            .append(")").toString();

    try (PreparedStatement selectIdStatement = databaseConnection.prepareStatement(selectIdAndDataSql);
         ResultSet resultSet = selectIdStatement.executeQuery()) {
      while (resultSet.next()) {
        Integer id = resultSet.getInt(ID_COLUMN_NAME);
        String serializedTestData = resultSet.getString(DATA_COLUMN_NAME);
        if (getShouldDeleteTestData(serializedTestData, id)) {
          idsToDelete.add(id);
        }
      }
    } catch (DatabaseException | SQLException e) {
      throw new CustomChangeException("Failed to select id and test data", e);
    }

    // A batch where every row has content issues no DELETE at all.
    if (idsToDelete.isEmpty()) {
      LOG.info("No Test Data was deleted");
      return;
    }

    LOG.info("Attempting to delete: " + idsToDelete);
    String idsToDeleteString = idsToDelete.stream().map(Object::toString).collect(Collectors.joining(","));

    // test_result and test_queue point at test_data through test_data_id, so their rows are
    // removed before the test_data rows they point to.
    deleteFromTable(databaseConnection, "test_result", "test_data_id", idsToDeleteString);
    deleteFromTable(databaseConnection, "test_queue", "test_data_id", idsToDeleteString);
    deleteFromTable(databaseConnection, "test_data", "id", idsToDeleteString);
    LOG.info("Successfully deleted: " + idsToDelete);
  }

  /**
   * Builds and runs one DELETE with the id list inlined; any SQL or connection error aborts the
   * migration, with the ids in the message.
   */
  private void deleteFromTable(JdbcConnection databaseConnection, String tableName, String idFieldName, String commaSeparatedIdsToDelete) throws CustomChangeException {
    String deleteSql = String.format("DELETE FROM %s WHERE %s IN (%s)", tableName, idFieldName, commaSeparatedIdsToDelete);
    try (PreparedStatement deleteStatement = databaseConnection.prepareStatement(deleteSql)) {
      deleteStatement.executeUpdate();
    } catch (DatabaseException | SQLException e) {
      throw new CustomChangeException("Failed to delete ids: " + commaSeparatedIdsToDelete, e);
    }
  }

  @VisibleForTesting
  public boolean getShouldDeleteTestData(String serializedTestData, Integer id) throws CustomChangeException {
    Document doc;
    try (StringReader sr = new StringReader(serializedTestData)) {
      doc = factory.newDocumentBuilder().parse(new InputSource(sr));
    } catch (SAXException | IOException | ParserConfigurationException e) {
      LOG.error("The test data for test case id " + id + " could not be serialized and will be deleted.", e);
      return true;
    }

    // Merges adjacent text nodes so that the predicate's first-child check sees each value's whole
    // text.
    doc.getDocumentElement().normalize();
    return new ShouldDeleteEmptyTestData(id).test(doc);
  }

  @Override
  public String getConfirmationMessage() {
    return null;
  }
}
