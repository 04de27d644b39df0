package com.synoria.capture.assist

import android.app.assist.AssistContent
import android.app.assist.AssistStructure
import android.content.Intent
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import app.assist.state.ShareData

object AndroidNodeAdapter {

    /**
     * This is a total across all windows, not a limit per window.
     */
    private const val MAX_NODES = 30_000
    private const val MAX_DEPTH = 120

    /**
     * Null becomes "", so callers can't tell an absent value from an empty one.
     */
    private fun cap(value: String?): String {
        val text = value?.take(4000)
        return text ?: ""
    }

    fun toDoc(structure: AssistStructure?, content: AssistContent?): AssistDoc {
        val windows = ArrayList<AssistWindow>()
        var pkg: String? = null
        var activity: String? = null
        if (structure != null) {
            pkg = runCatching { structure.activityComponent?.packageName }.getOrNull()
            activity = runCatching { structure.activityComponent?.className }.getOrNull()
            // A one-element array, so every recursive node call decrements the same counter.
            val budget = intArrayOf(MAX_NODES)
            // Windows are not limited by the budget: each later window still gets its root node
            // after the budget is spent, which pushes the counter below zero.
            for (i in 0 until structure.getWindowNodeCount()) {
                val w = structure.getWindowNodeAt(i)
                val rootNode = runCatching { w.rootViewNode }.getOrNull()
                val root = if (rootNode != null) node(rootNode, 0, budget) else null
                val title = w.getTitle()
                windows.add(
                    AssistWindow(
                        left = w.getLeft(),
                        top = w.getTop(),
                        width = w.getWidth(),
                        height = w.getHeight(),
                        title = title?.toString(),
                        root = root,
                    )
                )
            }
        }
        return AssistDoc(
            windows,
            pkg,
            if (content != null) runCatching { content.webUri?.toString() }.getOrNull() else null,
            null,
            activity,
            hints(content),
        )
    }

    fun hints(content: AssistContent?): ShareData {
        if (content == null) return ShareData.EMPTY
        val webUrl = cap(runCatching { content.webUri?.toString() }.getOrNull())
        val intent = runCatching { content.intent }.getOrNull()
        val dataString = cap(if (intent != null) runCatching { intent.dataString }.getOrNull() else null)
        val action = cap(if (intent != null) runCatching { intent.action }.getOrNull() else null)
        val extras = ArrayList<String>()
        if (intent != null) {
            runCatching {
                intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.let { extras.add(cap(it)) }
            }
            runCatching {
                intent.getStringExtra(Intent.EXTRA_SUBJECT)?.let { extras.add(cap(it)) }
            }
        }
        val itemTexts = ArrayList<String>()
        val itemUris = ArrayList<String>()
        runCatching {
            val clip = content.clipData
            if (clip != null) {
                // Reads at most 6 clip items; each can add one text and up to two URIs (its URI
                // and its intent's data string).
                val n = minOf(clip.getItemCount(), 6)
                for (i in 0 until n) {
                    val item = clip.getItemAt(i)
                    item.getText()?.toString()?.let { itemTexts.add(cap(it)) }
                    item.getUri()?.toString()?.let { itemUris.add(cap(it)) }
                    item.getIntent()?.dataString?.let { itemUris.add(cap(it)) }
                }
            }
        }
        // A result of exactly 4000 characters may be truncated. If the refetch throws, structured
        // becomes "" rather than keeping the capped value. Example: 5000 chars is capped to 4000,
        // then refetched in full; 300000 chars is refetched as 200000.
        var structured = cap(runCatching { content.structuredData }.getOrNull())
        if (structured.length >= 4000) {
            // The capped value may be cut off; fetch it again with a much larger limit.
            structured = runCatching { content.structuredData?.take(200_000) ?: "" }.getOrDefault("")
        }
        val bundleHints = ArrayList<String>()
        runCatching {
            val bundle = content.extras
            if (bundle != null) {
                // Takes the first 12 keys in keySet order and keeps only CharSequence values; all
                // other types are skipped.
                for (key in bundle.keySet().take(12)) {
                    val value = bundle.get(key)
                    (value as? CharSequence)?.toString()?.let { bundleHints.add(cap(it)) }
                }
            }
        }
        return ShareData(
            webUrl = webUrl,
            dataString = dataString,
            action = action,
            extras = extras,
            itemTexts = itemTexts,
            itemUris = itemUris,
            structured = structured,
            bundleHints = bundleHints,
        )
    }

    /**
     * The budget is decremented on entry, and children are visited only while it stays positive.
     * Example: with the budget at 1 on entry, it drops to 0 and no children are read.
     */
    private fun node(v: AssistStructure.ViewNode, depth: Int, budget: IntArray): AssistNode {
        budget[0] -= 1
        val inputType = v.getInputType()
        val htmlInfo = runCatching { v.htmlInfo }.getOrNull()
        val htmlAttrs = HashMap<String, String>()
        htmlInfo?.attributes?.forEach { p ->
            val name = p.first
            val value = p.second
            // Names are lowercased so the lookup of "type" below also matches "TYPE"; a later
            // duplicate name overwrites the earlier one.
            if (name != null && value != null) htmlAttrs.put((name as String).lowercase(), value)
        }
        val textChars = v.getText()
        val spanUrls = ArrayList<String>()
        if (textChars is Spanned) {
            runCatching {
                textChars.getSpans(0, textChars.length, URLSpan::class.java).forEach { span ->
                    span.getURL()?.let { spanUrls.add(it) }
                }
            }
        }
        val children = ArrayList<AssistNode>()
        // A node that is assist-blocked, or sits at depth 120, keeps its own fields, but its
        // children are not visited.
        if (!v.isAssistBlocked() && depth < MAX_DEPTH) {
            val count = v.getChildCount()
            var i = 0
            while (i < count && budget[0] > 0) {
                children.add(node(v.getChildAt(i), depth + 1, budget))
                i += 1
            }
        }
        val description = v.getContentDescription()
        val autofill = v.getAutofillHints()?.asList() ?: emptyList()
        // Text, hint and description are not passed through cap here, so node strings can be any
        // length.
        return AssistNode(
            idPackage = v.getIdPackage(),
            idEntry = v.getIdEntry(),
            className = v.getClassName(),
            left = v.getLeft(),
            top = v.getTop(),
            width = v.getWidth(),
            height = v.getHeight(),
            scrollX = v.getScrollX(),
            scrollY = v.getScrollY(),
            visible = v.getVisibility() == View.VISIBLE,
            alpha = v.getAlpha(),
            text = textChars?.toString(),
            hint = v.getHint(),
            description = description?.toString(),
            textSize = v.getTextSize(),
            editable = inputType != 0,
            password = InputTypes.INSTANCE.isPassword(inputType) || htmlAttrs["type"].equals("password", ignoreCase = true),
            autofillHints = autofill,
            webDomain = v.getWebDomain(),
            htmlTag = htmlInfo?.getTag(),
            htmlAttrs = htmlAttrs,
            links = spanUrls,
            assistBlocked = v.isAssistBlocked(),
            children = children,
        )
    }
}
