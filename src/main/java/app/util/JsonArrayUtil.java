/*
 * Builds JSON arrays: one flattens several arrays into one, the other turns a map of keys to id
 * lists into a prefix-notation filter of OR-ed key-and-ids pairs.
 */
package app.util;

import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import common.ArrayUtils;
import common.CollectionUtils;
import outbox.DraftUtils;

public abstract class JsonArrayUtil {
   /**
    * Elements are copied in argument order, so [1,2] and [3] give [1,2,3]; the inputs are only
    * read.
    */
   public static JSONArray concatArrays(JSONArray... array) throws JSONException {
      JSONArray result = new JSONArray();
      Iterator iterator = ArrayUtils.asList(array).iterator();

      while(iterator.hasNext()) {
         JSONArray row = (JSONArray)iterator.next();
         int i = 0;

         for(int length = row.length(); i < length; ++i) {
            result.put(row.get(i));
         }
      }

      return result;
   }

   public static JSONArray buildInClause(
      String match_field,
      String tuple_field,
      LinkedHashMap<String, List<Integer>> domainInfo
   ) {
      JSONArray domainClause = new JSONArray();
      // Keys with empty lists are dropped, and the linked map keeps the remaining keys in their
      // original order.
      LinkedHashMap<String, List<Integer>> notEmpty_domainInfo = new LinkedHashMap();
      Iterator<Map.Entry<String, List<Integer>>> infoIterator = domainInfo.entrySet().iterator();

      while(infoIterator.hasNext()) {
         Map.Entry<String, List<Integer>> entry = infoIterator.next();
         if (!entry.getValue().isEmpty()) {
            notEmpty_domainInfo.put(entry.getKey(), entry.getValue());
         }
      }

      List<Map.Entry<String, List<Integer>>> entries = CollectionUtils.toList(notEmpty_domainInfo.entrySet());
      if (entries.isEmpty()) {
         DateTimeFormatter dateFormat = DraftUtils.DATE_FORMAT;
         // With no non-empty list left, the filter is the single condition id = 0.
         domainClause.put(DraftUtils.jsonArray("id", "=", 0));
         return domainClause;
      } else {
         int i = 0;

         // Prefix notation: one "|" fewer than the number of conditions.
         for(int noOfCondition = entries.size() - 1; i < noOfCondition; ++i) {
            domainClause.put("|");
         }

         Iterator<Map.Entry<String, List<Integer>>> entryIterator = entries.iterator();

         // Each key adds & and then two conditions: for a:[1,2], b:[], c:[3] the result is |, &,
         // match = a, tuple in [1,2], &, match = c, tuple in [3], each condition being the array
         // jsonArray builds from its three values.
         while(entryIterator.hasNext()) {
            Map.Entry<String, List<Integer>> entry = entryIterator.next();
            domainClause.put("&");
            domainClause.put(DraftUtils.jsonArray(new Object[]{match_field, "=", entry.getKey()}));
            domainClause.put(
               DraftUtils.jsonArray(new Object[]{tuple_field, "in", new JSONArray(entry.getValue())})
            );
         }

         return domainClause;
      }
   }
}
