package app.text;

import android.os.Build;
import android.view.View;

import java.nio.ByteBuffer;
import java.util.ConcurrentModificationException;

import app.view.AccessibilityDelegateHelper;
import app.view.DelegateAdapter;
import app.view.ViewUtils;

/**
 * This abstract class serves several uses: reading shorts from a ByteBuffer, iterating over a
 * ContactSource, and setting a view tag.
 * It is designed to be extended and the abstract methods must be implemented to interact with the specific data structure.
 */
public abstract class ArrayIterator {
    /**
     * The backing object: a ByteBuffer, a ContactSource or a Class, depending on the use.
     */
    public Object data;

    /**
     * This constructor initializes the ArrayIterator instance and the shared emoji2 instance if it is missing.
     */
    public ArrayIterator() {
        // The check-then-set has no locking, so two first constructions running at once may each
        // create an instance.
        androidx.emoji2.text.flatbuffer.Utf8.getDefault();
    }

    /**
     * Reads a short integer at offset + index in the data buffer.
     *
     * @param index The index at which to read the short.
     * @return The short at the given index, or 0 if the index is not below modCount.
     */
    public int readShortAt(int index) {
        // modCount is the readable bound here, and negative indexes are not rejected. Example:
        // with offset 4 and modCount 6, index 2 reads bytes 6–7, and index 6 returns 0 without
        // touching the buffer.
        if (index < modCount) {
            return ((ByteBuffer) data).getShort(offset + index);
        } else {
            return 0;
        }
    }

    /**
     * The meaning of each field depends on the use. For a ContactSource, index is the next slot,
     * offset is the slot to remove (-1 once removed), and modCount is the source's count at the
     * last sync. For tags, index is the tag key, offset is the SDK level compared, and modCount is
     * passed to notifyAccessibilityChange.
     */
    public int index, offset, modCount;

    /**
     * This method is used to get the tag value from a given view.
     *
     * @param view The view from which to get the tag value.
     * @return The tag value associated with the given view.
     */
    public abstract Object getTagValue(View view);

    /**
     * This method is used to check if the iteration has more elements.
     *
     * @return Returns true if the iteration has more elements.
     */
    public boolean hasNext() {
        // Slots with a negative presence entry still count here, and only skipDeleted moves past
        // them.
        return index < ((ContactSource) data).length;
    }

    /**
     * This method is used to remove an element from the data source during iteration.
     *
     * @throws IllegalStateException if next() has not been called since the last removal.
     */
    public void remove() {
        var sharedPath = (ContactSource) data;
        // The comodification check runs before the -1 check, so a stale iterator throws
        // ConcurrentModificationException even on a repeated remove.
        checkForComodification();
        if (offset == -1) throw new IllegalStateException("Call next() before removing element from the iterator.");
        sharedPath.checkMutable();
        sharedPath.removeAt(offset);
        // Resetting offset to -1 blocks a second remove until offset is set again. Resyncing
        // modCount keeps this iterator's own removal from failing the next comodification check.
        offset = -1;
        modCount = sharedPath.modCount;
    }

    // Advances index past slots whose presence entry is negative.
    public void skipDeleted() {
        var sharedPath = (ContactSource) data;
        // The bounds test comes first, so presence is never read at or past length.
        while (index < sharedPath.length && sharedPath.presence[index] < 0) {
            index++;
        }
    }

    // Throws if the source was changed since this iterator last synced with it.
    public void checkForComodification() {
        if (((ContactSource) data).modCount != modCount) {
            throw new ConcurrentModificationException();
        }
    }

    /**
     * This method is used to set a tag on a view for compatibility with different Android versions.
     *
     * @param view  The view on which to set the tag.
     * @param value The value of the tag.
     */
    public void setTagCompat(View view, Object value) {
        if (Build.VERSION.SDK_INT >= offset) {
            setTagValue(view, value);
        } else {
            Object tagValue;
            if (Build.VERSION.SDK_INT >= offset) {
                tagValue = getTagValue(view);
            } else {
                // On this path the tag is read under key index, and a value that is not an
                // instance of the Class in data counts as null.
                tagValue = view.getTag(index);
                if (!((Class) data).isInstance(tagValue)) {
                    tagValue = null;
                }
            }
            // A true result stores the new value. The view first gets an accessibility delegate,
            // which reuses the helper inside a DelegateAdapter or wraps any other existing
            // delegate.
            if (valuesEqual(tagValue, value)) {
                View.AccessibilityDelegate delegate = ViewUtils.getAccessibilityDelegate(view);
                AccessibilityDelegateHelper delegateAdapter;
                if (delegate == null) {
                    delegateAdapter = null;
                } else if (delegate instanceof DelegateAdapter) {
                    delegateAdapter = ((DelegateAdapter) delegate).helper;
                } else {
                    delegateAdapter = new AccessibilityDelegateHelper(delegate);
                }
                // A view with no delegate gets a new empty helper.
                ViewUtils.setAccessibilityDelegate(view, delegateAdapter == null ? new AccessibilityDelegateHelper() : delegateAdapter);
                view.setTag(index, value);
                // The change is announced only after the new tag is stored.
                ViewUtils.notifyAccessibilityChange(view, modCount);
            }
        }
    }

    /**
     * This method is used to set the tag value.
     *
     * @param view  The view on which to set the tag.
     * @param value The value of the tag.
     */
    public abstract void setTagValue(View view, Object value);

    /**
     * This method is used to compare the current tag value with a new one.
     * A true result makes setTagCompat store the new value.
     *
     * @param value1 The current value.
     * @param value2 The new value.
     * @return Returns true if the tag should be set to the new value.
     */
    public abstract boolean valuesEqual(Object value1, Object value2);

    // Skips the emoji2 setup done by the no-argument constructor.
    public ArrayIterator(int unused) {}
}
