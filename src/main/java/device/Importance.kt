package device

/** How much a setup step matters; steps sort in this order. */
enum class Importance { REQUIRED, RECOMMENDED, INFO }
