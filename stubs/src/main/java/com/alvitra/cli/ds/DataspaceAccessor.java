// Stand-in for the absent event fabric: a client's access to one dataspace of the node.
package com.alvitra.cli.ds;

import com.alvitra.cli.ds.collection.DataspaceCollection;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.dataspace.Dataspace;
import com.alvitra.sef.dataspace.DataspaceComponentException;
import com.alvitra.sef.dataspace.DataspaceManager;

import java.sql.SQLException;
import java.util.List;

public class DataspaceAccessor {

    private final DataspaceType type;
    private final String name;
    private volatile boolean closed;
    private int fetchSize;

    public DataspaceAccessor(DataspaceType type, String name) {
        this.type = type;
        this.name = name;
    }

    /** Runs a statement; a failure comes back as a response that is not OK, with its cause. */
    public SLResponse invokeLanguageRequest(String statement) throws FabricComponentAccessorException {
        try {
            Object result = dataspace().execute(statement, null);
            if (result instanceof RowSet) {
                return new SLResponse((RowSet) result);
            }
            if (result instanceof Integer) {
                return new SLResponse("Update count: " + result, true);
            }
            return new SLResponse(String.valueOf(result), true);
        } catch (Exception e) {
            return new SLResponse(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        }
    }

    public RowSet executeQuery(String statement) throws DataspaceComponentException {
        return executeQuery(statement, null);
    }

    /** Runs a statement with its parameters; a statement that changes rows gives one row with the count. */
    public RowSet executeQuery(String statement, Object[] params) throws DataspaceComponentException {
        Object result = run(statement, params);
        if (result instanceof RowSet) {
            return (RowSet) result;
        }
        RowSet rowSet = new RowSet(result instanceof Integer ? "UPDATE_COUNT" : "RESULT");
        rowSet.addRow(new Object[]{result});
        return rowSet;
    }

    /** Runs a call or query; a single value comes back as is, any other result as its row set. */
    public Object callFunction(String query, Object[] args) throws DataspaceComponentException {
        Object result = run(query, args);
        if (result instanceof RowSet) {
            List<Object[]> rows = ((RowSet) result).getRows();
            if (rows.size() == 1 && rows.get(0).length == 1) {
                return rows.get(0)[0];
            }
        }
        return result;
    }

    public List<String> listCollections() throws DataspaceComponentException {
        try {
            return dataspace().listCollections();
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /** The ProcessQueue, AuditQueue or other queue of that name, a descriptor for a table, or null. */
    public DataspaceCollection lookupCollection(String collection) throws DataspaceComponentException {
        try {
            return dataspace().lookupCollection(collection);
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    public boolean isAvailable() {
        if (closed) {
            return false;
        }
        Dataspace dataspace = DataspaceManager.get().lookup(name);
        return dataspace != null && dataspace.getDataspaceType() == type;
    }

    public void close() {
        closed = true;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public DataspaceType getComponentType() {
        return type;
    }

    public String getComponentName() {
        return name;
    }

    public String getName() {
        return name;
    }

    private Dataspace dataspace() {
        if (!isAvailable()) {
            throw new DataspaceComponentException("Dataspace " + type + "." + name + " doesn't exist or is not available.");
        }
        return DataspaceManager.get().lookup(name);
    }

    private Object run(String statement, Object[] params) {
        try {
            return dataspace().execute(statement, params);
        } catch (DataspaceComponentException e) {
            throw e;
        } catch (Exception e) {
            throw failure(e);
        }
    }

    private static DataspaceComponentException failure(Exception cause) {
        return new DataspaceComponentException(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
