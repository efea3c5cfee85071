/*
 * Reads the compiled storage definition of a table's class from %Dictionary.CompiledStorage and
 * records its data, index, id and stream globals on the DBTable. For each global it also adds the
 * allocated and used size returned by %SYS.GlobalQuery_Size. The storage type and locations come
 * from the first matching row only.
 */
package de.velvonia.mgr.iris;

import de.velvonia.metaengine.schema.DBTable;
import de.velvonia.mgr.SelfClosingQuery;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lombok.SneakyThrows;

/**
 * Loads the storage locations of a table and the sizes of their globals.
 */
final class IrisStorageLoader {
    // Returns {allocated, used} for the global, or an empty array when no global name is given.
    private static double[] getGlobalSizes(IrisConnectionDetail connection, String globalname) throws SQLException {
        // Null or empty names give an empty array, which callers take as nothing to add.
        if (globalname == null || globalname.length() == 0) {
            return new double[0];
        }
        // A leading caret is dropped, e.g. '^MyApp.PersonD' is passed as 'MyApp.PersonD'; single
        // quotes are doubled to keep the name inside the SQL string literal.
        if (globalname.charAt(0) == '^') {
            globalname = globalname.substring(1);
        }
        CallableStatement prepareCall = connection.getConnection()
                .prepareCall("CALL %SYS.GlobalQuery_Size('.', '','" + globalname.replace("'", "''") + "',,,2)");
        SelfClosingQuery.markSelfClosing(prepareCall);
        ResultSet executeQuery = prepareCall.executeQuery();
        double[] size = new double[2];
        // Columns 2 and 3 hold allocated and used size; with several rows the last one wins, and
        // with no rows the result stays {0, 0}, which callers still add.
        while (executeQuery.next()) {
            size[0] = executeQuery.getDouble(2);
            size[1] = executeQuery.getDouble(3);
        }
        executeQuery.close();
        return size;
    }

    @SneakyThrows
    static void loadStorageSizes(DBTable table, IrisConnectionDetail connection) {
        String query = "SELECT parent,Description,ExtentSize,Name,SqlIdExpression,SqlRowIdName,State,StreamLocation,IdLocation,IndexLocation,DataLocation,VersionLocation,TYPE FROM %Dictionary.CompiledStorage WHERE parent = ";
        Connection conn = connection.getConnection();
        try (Statement s = conn.createStatement();
                ResultSet executeQuery = s.executeQuery(
                        query + "'" + String.valueOf(table.getClassname()).replace("'", "''") + "'")) {
            // Both values are set before any row is read, so they keep -42 when the class has no
            // storage row.
            table.setDataSizeAllocated(-42L);
            table.setIdxSize(-42L);
            if (executeQuery.next()) {
                table.setStorageType(executeQuery.getString("TYPE"));
                String dataLoc = executeQuery.getString("DataLocation");
                if (dataLoc != null) {
                    table.addDataLocation(dataLoc);
                    double[] size = getGlobalSizes(connection, dataLoc);
                    if (size.length > 0) {
                        table.addDataLocationSizes(size[0], size[1]);
                    }
                }
                // dataLoc is reused for each location, so a later one is read only while the
                // previous was non-null: a missing DataLocation skips all four, and a null
                // IndexLocation skips id and stream.
                if (dataLoc != null) {
                    dataLoc = executeQuery.getString("IndexLocation");
                    table.addIndexLocation(dataLoc);
                    double[] size2 = getGlobalSizes(connection, dataLoc);
                    if (size2.length > 0) {
                        table.addIndexLocationSizes(size2[0], size2[1]);
                    }
                }
                if (dataLoc != null) {
                    dataLoc = executeQuery.getString("IdLocation");
                    table.addIdLocation(dataLoc);
                    double[] id = getGlobalSizes(connection, dataLoc);
                    if (id.length > 0) {
                        table.addIdLocationSizes(id[0], id[1]);
                    }
                }
                if (dataLoc != null) {
                    dataLoc = executeQuery.getString("StreamLocation");
                    table.addStreamLocation(dataLoc);
                    double[] stream = getGlobalSizes(connection, dataLoc);
                    if (stream.length > 0) {
                        table.addStreamLocationSizes(stream[0], stream[1]);
                    }
                }
            }
        }
    }
}
