package app.company

/**
 * Gives the entries of one store that have no company yet the migrated company; returns how many
 * it changed. Kind 1 is the outbox, 2 the lead queue. Drafts (0) and quick find (3) keep no
 * company with their entries, so nothing of theirs changes.
 */
internal class CompanyStep(
    val stores: MigrationStores,
    val companyId: Int,
    val kind: Int,
) : () -> Int {
    override fun invoke(): Int = when (kind) {
        1 -> stores.outbox?.let { box ->
            box.all().filter { it.options.expectCompanyId == null }
                .onEach { box.update(it.copy(options = it.options.copy(expectCompanyId = companyId))) }
                .size
        } ?: 0
        2 -> stores.queue?.let { queue ->
            synchronized(queue.lock) {
                val all = queue.load()
                var n = 0
                for (i in all.indices) {
                    if (all[i].companyId <= 0) { all[i] = all[i].copy(companyId = companyId); n++ }
                }
                if (n > 0) queue.save(all)
                n
            }
        } ?: 0
        else -> 0
    }
}
