package app.reminder

import app.rpc.OdooConnection
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** Moves agenda items to another day on the server of [connection]. */
class RecordMover(private val connection: OdooConnection) {

    /** Moves activity [id] to [day]: its deadline becomes that day. */
    fun moveActivity(id: Int, day: LocalDate) {
        write("mail.activity", id, JSONObject().put("date_deadline", day.toString()))
    }

    /** Moves task [id] to [day]: its deadline becomes [stamp], the day at the task's time (UTC, server format). */
    fun moveTask(id: Int, day: LocalDate, stamp: String) {
        write("project.task", id, JSONObject().put("date_deadline", stamp))
    }

    private fun write(model: String, id: Int, values: JSONObject) {
        connection.client.callWrite(model, "write", JSONArray().put(JSONArray().put(id)).put(values))
    }
}
