/*
 * Handles a tap on a JSON record row of a RecordPage, and does nothing while refreshFromOdoo()
 * returns true. Origin 0 picks ignore, run or ask for the record's id. Depending on the pick, it
 * may store that id, redraw the page and launch a SyncTask on the host scope. Any other origin
 * opens an ActivityPanel for the id together with the page's companyId.
 */
package app.ui

import kotlinx.coroutines.launch
import org.json.JSONObject

class ActivityJsonTask(
    val model: RecordPage,
    val record: JSONObject,
    val origin: Int
) : Function0<Any> {

    override fun invoke(): Any {
        when (origin) {
            0 -> {
                val id = record.optInt("id")
                if (!model.refreshFromOdoo()) {
                    val companyId = model.userId
                    // A collapsed page ignores the tap. Running needs the id to equal the stored
                    // userId and be non-zero, so a record without "id" (optInt gives 0) never
                    // runs.
                    val action = if (model.collapsed) {
                        ActionChoice.IGNORE
                    } else if (companyId == id && id != 0) {
                        ActionChoice.RUN
                    } else {
                        ActionChoice.ASK
                    }

                    // Branches on the ordinal, so which choice each branch serves follows
                    // ActionChoice's declaration order.
                    when (action.ordinal) {
                        0 -> {
                            model.userId = id
                            model.renderContent()
                            model.host.scope.launch(
                                block = SyncTask(model, id, 1)
                            )
                        }

                        1 -> {
                            model.collapsed = true
                            model.host.scope.launch(
                                block = SyncTask(model, id, 2)
                            )
                        }

                        2 -> {}
                        else -> throw NoWhenBranchMatchedException()
                    }
                }
                return Unit
            }
            else -> {
                if (!model.refreshFromOdoo()) {
                    val partnerId = record.optInt("id")
                    model.host.navigateTo(
                        ActivityPanel(partnerId, model.companyId)
                    )
                }
                return Unit
            }
        }
    }
}
