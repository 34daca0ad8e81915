/*
 * Exposes three operations, `checkDatabase`, `executeQuery` and `createDatabase`, through the
 * `operationHandlers` map inherited from `OperationService`. Each handler reads `dbName` and
 * `dbMode` from the request data. It resolves the file through `DatabaseDeployer` and calls the
 * matching `DatabaseManager` method. It then turns an error result into an error response with the
 * same code and message, or builds an OK response. `DatabaseDeployer.initialize` must have run
 * before any request, because resolving a file dereferences its instance.
 */
package com.fenlenix.dynamicengine.database;

import com.fenlenix.dynamicengine.service.OperationService;
import com.fenlenix.dynamicengine.service.ServiceRequest;
import com.fenlenix.dynamicengine.service.ServiceResponse;
import com.fenlenix.dynamicengine.utils.JsonUtils;
import com.fenlenix.dynamicengine.view.BrowserView;

import com.google.common.base.Preconditions;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseService extends OperationService {

    private static DatabaseService instance;

    /**
     * The map keys are the operation names callers send; each anonymous handler only forwards to
     * the private method of the same name.
     */
    private DatabaseService() {
        operationHandlers.put("checkDatabase", new ServiceRequest.OperationHandler() {
            @Override
            public ServiceResponse handle(ServiceRequest serviceRequest, BrowserView webView) {
                return checkDatabase(serviceRequest, webView);
            }
        });
        operationHandlers.put("executeQuery", new ServiceRequest.OperationHandler() {
            @Override
            public ServiceResponse handle(ServiceRequest serviceRequest, BrowserView webView) {
                return executeQuery(serviceRequest, webView);
            }
        });
        operationHandlers.put("createDatabase", new ServiceRequest.OperationHandler() {
            @Override
            public ServiceResponse handle(ServiceRequest serviceRequest, BrowserView webView) {
                return createDatabase(serviceRequest, webView);
            }
        });
    }

    /**
     * Built lazily on first use; the handlers are registered once, in the constructor.
     */
    public static DatabaseService getInstance() {
        if (DatabaseService.instance == null) {
            DatabaseService.instance = new DatabaseService();
        }
        return DatabaseService.instance;
    }

    /**
     * Fails with `DATABASE_ALREADY_EXISTS` when the file is already there. Success returns an
     * empty data object.
     */
    private ServiceResponse createDatabase(ServiceRequest serviceRequest, BrowserView webView) {
        Preconditions.checkNotNull(serviceRequest, "serviceRequest");
        Preconditions.checkNotNull(webView, "webView");

        // Get database name
        String dbName = JsonUtils.getMandatoryString(serviceRequest.getRequestData(), "dbName");

        // Get database mode
        String dbMode = JsonUtils.getMandatoryString(serviceRequest.getRequestData(), "dbMode");

        File databaseFile = resolveDatabaseFile(dbName, dbMode);

        DatabaseManager.QueryResult queryResult = DatabaseManager.getInstance().createDatabase(databaseFile);

        if (queryResult.hasError()) {
            return createErrorResponse(serviceRequest, queryResult.getError().getCode(), queryResult.getError().getMessage());
        }

        // All is good, send the SUCCESS response
        JSONObject responseData = new JSONObject();

        return createOkResponse(serviceRequest, responseData);
    }

    /**
     * Only `DATABASE_ASSET` and `DATABASE_INTERNAL` are accepted. Any other mode makes
     * `checkState(false)` throw `IllegalStateException`, so the `return null` is never reached. A
     * name escaping its folder, such as "../x.db", also throws from `DatabaseDeployer`. These
     * exceptions leave the handler instead of becoming error responses.
     */
    private File resolveDatabaseFile(String dbName, String dbMode) {
        File databaseFile;
        if (dbMode.equals("DATABASE_ASSET")) {
            databaseFile = DatabaseDeployer.getInstance().getAssetDatabaseFile(dbName);
        } else if (dbMode.equals("DATABASE_INTERNAL")) {
            databaseFile = DatabaseDeployer.getInstance().getInternalDatabaseFile(dbName);
        } else {
            Preconditions.checkState(false, "Database service mode not recognized");
            return null;
        }
        return databaseFile;
    }

    /**
     * Answers only OK or error; no data describes the database.
     */
    private ServiceResponse checkDatabase(ServiceRequest serviceRequest, BrowserView webView) {
        Preconditions.checkNotNull(serviceRequest, "serviceRequest");
        Preconditions.checkNotNull(webView, "webView");

        // Get database name
        String dbName = JsonUtils.getMandatoryString(serviceRequest.getRequestData(), "dbName");

        // Get database mode
        String dbMode = JsonUtils.getMandatoryString(serviceRequest.getRequestData(), "dbMode");

        File databaseFile = resolveDatabaseFile(dbName, dbMode);

        DatabaseManager.QueryResult queryResult = DatabaseManager.getInstance().validateDatabase(databaseFile);

        if (queryResult.hasError()) {
            return createErrorResponse(serviceRequest, queryResult.getError().getCode(), queryResult.getError().getMessage());
        }

        // All is good, send the SUCCESS response
        JSONObject responseData = new JSONObject();

        return createOkResponse(serviceRequest, responseData);
    }

    /**
     * On success the rows go under `queryResult`, for example [{"id":"1","name":"a"}] for a table
     * holding one such row. All values are strings, and SQL NULL columns are absent.
     */
    private ServiceResponse executeQuery(ServiceRequest serviceRequest, BrowserView webView) {
        Preconditions.checkNotNull(serviceRequest, "serviceRequest");
        Preconditions.checkNotNull(webView, "webView");

        // Get database name
        String dbName = JsonUtils.getMandatoryString(serviceRequest.getRequestData(), "dbName");

        // Get database mode
        String dbMode = JsonUtils.getMandatoryString(serviceRequest.getRequestData(), "dbMode");

        // Get the query
        String query = JsonUtils.getMandatoryString(serviceRequest.getRequestData(), "query");

        File databaseFile = resolveDatabaseFile(dbName, dbMode);

        DatabaseManager.QueryResult queryResult = DatabaseManager.getInstance().queryDatabase(databaseFile, query);

        if (queryResult.hasError()) {
            return createErrorResponse(serviceRequest, queryResult.getError().getCode(), queryResult.getError().getMessage());
        }

        JSONObject responseData = new JSONObject();
        try {
            // If `put` throws, the trace is printed and an OK response is still sent without the
            // key.
            responseData.put("queryResult", queryResult.getRows());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return createOkResponse(serviceRequest, responseData);
    }
}
