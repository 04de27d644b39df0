/*
 * Defines the backend calls: fetchIdSet may throw ApiException, and fetchRecords returns records
 * as a JSONArray.
 */
package app.calls;

import app.capture.model.ApiException;

import org.json.JSONArray;

import java.util.List;
import java.util.Set;

public interface SyncService {
    Set fetchIdSet(String str) throws ApiException;

    JSONArray fetchRecords(String str, JSONArray jSONArray, List list, int i, String str2);
}
