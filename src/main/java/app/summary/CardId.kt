package app.summary

/** The summary cards of the Odoo apps: what each counts. */
enum class CardId { LEADS, DEALS, CONTACTS, ACTIVITIES, SALE_ORDERS, INVOICES, TICKETS, PURCHASE_ORDERS, VENDOR_BILLS }
