package queue

/** A capture not yet handed to the save queue. */
class Draft
