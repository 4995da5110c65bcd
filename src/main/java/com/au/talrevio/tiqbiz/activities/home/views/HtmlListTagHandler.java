package com.au.talrevio.tiqbiz.activities.home.views;

import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

/**
 * Renders the lists of post bodies for Html.fromHtml, nested ones included.
 * <p>
 * Before API 24 Html hands all of ul, ol and li to this handler: unordered items get a bullet,
 * ordered items their number, and each level of nesting indents its items further. From API 24
 * Html draws ul and li itself, with a bullet on every item, and hands only ol here; the direct
 * items of an ordered list then get their number in place of that bullet.
 */
public class HtmlListTagHandler implements Html.TagHandler {

    // Constants
    // ===========================================================

    private static final int INDENT_PX = 30;
    private static final int BULLET_GAP_PX = 10;

    // Fields
    // ===========================================================

    private final Deque<HtmlList> lists = new ArrayDeque<>();
    /**
     * Takes items that stand outside any list; they are shown as unordered.
     */
    private final HtmlList looseItems = new HtmlList(false, 0);

    // Methods
    // ===========================================================

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            if (opening) {
                lists.push(new HtmlList(tag.equalsIgnoreCase("ol"), output.length()));
            } else if (!lists.isEmpty()) {
                HtmlList list = lists.pop();
                if (list.numbered && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    numberBulletedItems(output, list.start);
                }
                startNewLine(output);
            }
        } else if (tag.equalsIgnoreCase("li")) {
            HtmlList list = lists.isEmpty() ? looseItems : lists.peek();
            if (opening) {
                startNewLine(output);
                list.itemStart = output.length();
                if (list.numbered) {
                    list.itemCount++;
                    output.append(String.valueOf(list.itemCount)).append(". ");
                }
            } else {
                startNewLine(output);
                // The margins of nested items add up, so each level indents one step further.
                output.setSpan(new LeadingMarginSpan.Standard(INDENT_PX), list.itemStart, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (!list.numbered) {
                    output.setSpan(new BulletSpan(BULLET_GAP_PX), list.itemStart, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    private static void startNewLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }

    /**
     * Swaps the bullets Html gave the items of an ordered list that starts at start for their
     * numbers. The bullets of a nested unordered list lie inside an item's bullet and are kept.
     */
    private static void numberBulletedItems(final Editable output, int start) {
        BulletSpan[] bullets = output.getSpans(start, output.length(), BulletSpan.class);

        List<BulletSpan> items = new ArrayList<>();
        for (int i = 0; i < bullets.length; i++) {
            if (output.getSpanStart(bullets[i]) < start) {
                continue;
            }
            boolean nested = false;
            for (int j = 0; j < bullets.length && !nested; j++) {
                nested = j != i && encloses(output, bullets[j], bullets[i], j > i);
            }
            if (!nested) {
                items.add(bullets[i]);
            }
        }

        Collections.sort(items, new Comparator<BulletSpan>() {
            @Override
            public int compare(BulletSpan a, BulletSpan b) {
                return output.getSpanStart(a) - output.getSpanStart(b);
            }
        });

        // From the last item back, so the inserted numbers don't move the items still to come.
        for (int i = items.size() - 1; i >= 0; i--) {
            BulletSpan item = items.get(i);
            output.insert(output.getSpanStart(item), (i + 1) + ". ");
            output.removeSpan(item);
        }
    }

    /**
     * Whether outer's range holds inner's. Html sets an item's bullet after those of the items
     * nested in it, so of two bullets over the same range the later one is the outer.
     */
    private static boolean encloses(Editable output, Object outer, Object inner, boolean outerSetLater) {
        int outerStart = output.getSpanStart(outer);
        int outerEnd = output.getSpanEnd(outer);
        int innerStart = output.getSpanStart(inner);
        int innerEnd = output.getSpanEnd(inner);
        if (outerStart > innerStart || outerEnd < innerEnd) {
            return false;
        }
        return outerStart < innerStart || outerEnd > innerEnd || outerSetLater;
    }

    // Inner and Anonymous Classes
    // ===========================================================

    private static class HtmlList {
        final boolean numbered;
        final int start;
        int itemStart;
        int itemCount;

        HtmlList(boolean numbered, int start) {
            this.numbered = numbered;
            this.start = start;
        }
    }
}
