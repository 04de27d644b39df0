package actions

import app.assist.state.FactMapper
import app.dispatch.OdooHelper2
import exec.RpcExecutor

/** The Odoo services of background work: [session]'s delegate runs calls with the client of a record's company. */
object RpcServices {
    class Session(val delegate: Any)

    fun session(): Session = Session(RpcExecutor(OdooHelper2(FactMapper(23), null)))
}
