import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// a menu screen: a column of Labels with one selected, soft-key captions at the bottom
// - MainCanvas.paint translates to the panel's top-left corner, so it draws in 0..width, 0..height
public class InfoPanel {
    public static Display display;
    public static MainCanvas canvas;

    // the panel shown last
    public static InfoPanel current;

    // soft-key action that returns to the previous panel
    public static final Label DEFAULT_ITEM = new Label( 0, "Back" );

    public int width;
    public int height;

    // space above the first item
    public int margin = 4;

    // space between items
    public int spacing = 4;

    // 0: items centred, 1: items left-aligned in one column
    public int columns;

    // the selection wraps from the last item to the first and back
    public boolean wrapping;

    // soft-key actions: left (-6) and right (-7)
    public Label defaultItem;
    public Label alternateItem;

    public MainCanvas listener;
    public InfoPanel previous;

    // menu sprite drawn behind the items (may be null)
    public Entity background;

    private final Vector items = new Vector();

    // index in items of the selected item, -1 when none is selectable
    private int selectedIndex = -1;

    // how far the items are scrolled up, in px
    private int scrollY;

    // height of all items with the margins
    private int contentHeight;

    private boolean laidOut;

    // space left and right of the items
    private static final int PAD = 2;

    // width kept free at the right edge for the scroll bar
    private static final int SCROLLBAR = 4;

    private static final int TEXT_COLOR = 0x000000;
    private static final int CAPTION_COLOR = 0x14306a;
    private static final int HIGHLIGHT_COLOR = 0x2a62b8;
    private static final int HIGHLIGHT_TEXT_COLOR = 0xffffff;
    private static final int SOFTKEY_COLOR = 0x14306a;
    private static final int SCROLL_TRACK_COLOR = 0xb8c4d8;

    public InfoPanel( int width, int height ) {
        this.width = width;
        this.height = height;
    }

    public void addItem( Label item ) {
        items.addElement( item );
        laidOut = false;
    }

    public Label addText( int type, String text ) {
        Label item = new Label( type, text );
        addItem( item );
        return item;
    }

    public Label addChoice( int type, Object[] labels ) {
        Label item = new Label( type, labels );
        addItem( item );
        return item;
    }

    /**
     * Places the items top-down: margin, then each item's gap, its height and the spacing. Wrapped
     * text is broken into lines here. The first selectable item becomes the selection.
     */
    public void layout() {
        Font font = Label.getFont();
        int y = margin;
        selectedIndex = -1;
        for ( int i=0; i < items.size(); i++ ) {
            Label item = (Label)items.elementAt(i);
            if ( item.type == 2 ) {
                item.lines = wrap( item.getText(), font, width - 2*PAD - SCROLLBAR );
            }
            y += item.gap;
            item.y = y;
            y += item.getHeight() + spacing;
            if ( selectedIndex < 0 && item.isSelectable() ) {
                selectedIndex = i;
            }
        }
        contentHeight = ( items.size() > 0 ? y - spacing : y ) + margin;
        scrollY = 0;
        laidOut = true;
    }

    public void onShow() {
        current = this;
        if ( !laidOut ) {
            layout();
        }
        showSelection();
    }

    public void paint( Graphics g ) {
        Font font = Label.getFont();
        g.setFont( font );

        if ( background != null ) {
            background.draw( 0, 0 );
        }

        int area = getAreaHeight();
        clampScroll();
        boolean scrollBar = contentHeight > area;
        int right = scrollBar ? width - SCROLLBAR : width;

        // Items stay out of the soft-key line.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect( 0, 0, width, area );

        int x = PAD;
        int columnWidth = right - 2*PAD;
        for ( int i=0; i < items.size(); i++ ) {
            Label item = (Label)items.elementAt(i);
            int top = item.y - scrollY;
            int h = item.getHeight();
            if ( top + h + 2 < 0 || top - 2 > area ) continue;
            if ( i == selectedIndex ) {
                g.setColor( HIGHLIGHT_COLOR );
                g.fillRoundRect( 1, top - 2, right - 2, h + 4, 8, 8 );
                g.setColor( HIGHLIGHT_TEXT_COLOR );
            } else {
                g.setColor( item.type == 1 ? CAPTION_COLOR : TEXT_COLOR );
            }
            item.paint( g, x, top, columnWidth, columns == 0 );
        }

        if ( scrollBar ) {
            int thumb = area * area / contentHeight;
            if ( thumb < 6 ) thumb = 6;
            int thumbY = scrollY * (area - thumb) / (contentHeight - area);
            g.setColor( SCROLL_TRACK_COLOR );
            g.fillRect( width - 2, 0, 1, area );
            g.setColor( HIGHLIGHT_COLOR );
            g.fillRect( width - 3, thumbY, 3, thumb );
        }
        g.setClip( clipX, clipY, clipWidth, clipHeight );

        if ( defaultItem != null || alternateItem != null ) {
            int top = area;
            g.setColor( SOFTKEY_COLOR );
            g.fillRect( 0, top, width, height - top );
            g.setColor( HIGHLIGHT_TEXT_COLOR );
            int ty = top + ((height - top - font.getHeight())>>1);
            String caption = defaultItem != null ? defaultItem.getText() : null;
            if ( caption != null ) {
                g.drawString( caption, PAD, ty, Graphics.TOP|Graphics.LEFT );
            }
            caption = alternateItem != null ? alternateItem.getText() : null;
            if ( caption != null ) {
                g.drawString( caption, width - PAD, ty, Graphics.TOP|Graphics.RIGHT );
            }
        }
    }

    public void handleKey( int code ) {
        if ( code == -6 ) {
            runItem( defaultItem );
        } else if ( code == -7 ) {
            runItem( alternateItem );
        } else {
            int key = canvas.keyToIndex( code );
            Label item = selectedIndex >= 0 ? (Label)items.elementAt(selectedIndex) : null;
            if ( key == 3 || key == 4 ) {
                if ( selectedIndex < 0 ) {
                    // Nothing to select: up/down scroll the text by three lines.
                    scrollY += ( key == 3 ? -3 : 3 ) * Label.getFont().getHeight();
                    clampScroll();
                } else {
                    moveSelection( key == 3 ? -1 : 1 );
                }
            } else if ( ( key == 1 || key == 2 ) && item != null && item.isChoice() ) {
                int count = ((Object[])item.data).length;
                item.setSelected( ( item.getSelected() + ( key == 1 ? count-1 : 1 ) ) % count );
                if ( listener != null ) {
                    listener.onItemSelected( item, this );
                }
            } else if ( key == 9 ) {
                if ( item == null && items.size() > 0 ) {
                    item = (Label)items.elementAt(0);
                }
                runItem( item );
            }
        }
        canvas.repaint();
    }

    private void runItem( Label item ) {
        if ( item == null ) {
            return;
        } else if ( item == DEFAULT_ITEM ) {
            if ( previous != null ) {
                canvas.setCurrentScreen( previous );
            }
        } else if ( item.type == 5 ) {
            canvas.setCurrentScreen( (InfoPanel)((Object[])item.data)[1] );
        } else if ( listener != null ) {
            listener.onItemSelected( item, this );
        }
    }

    // moves the selection to the next selectable item in direction step (-1 or 1)
    private void moveSelection( int step ) {
        int count = items.size();
        int i = selectedIndex;
        for ( int n=1; n < count; n++ ) {
            i += step;
            if ( i < 0 || i >= count ) {
                if ( !wrapping ) return;
                i = i < 0 ? count-1 : 0;
            }
            if ( ((Label)items.elementAt(i)).isSelectable() ) {
                selectedIndex = i;
                showSelection();
                return;
            }
        }
    }

    // scrolls so that the selected item (with its highlight) is within the item area
    private void showSelection() {
        if ( selectedIndex < 0 ) {
            clampScroll();
            return;
        }
        Label item = (Label)items.elementAt(selectedIndex);
        int area = getAreaHeight();
        // Captions above the first selectable item show along with it.
        if ( selectedIndex == firstSelectable() ) {
            scrollY = 0;
        }
        if ( item.y - 2 < scrollY ) {
            scrollY = item.y - 2;
        }
        if ( item.y + item.getHeight() + 2 > scrollY + area ) {
            scrollY = item.y + item.getHeight() + 2 - area;
        }
        clampScroll();
    }

    private int firstSelectable() {
        for ( int i=0; i < items.size(); i++ ) {
            if ( ((Label)items.elementAt(i)).isSelectable() ) return i;
        }
        return -1;
    }

    private void clampScroll() {
        int max = contentHeight - getAreaHeight();
        if ( scrollY > max ) scrollY = max;
        if ( scrollY < 0 ) scrollY = 0;
    }

    // height above the soft-key line
    private int getAreaHeight() {
        if ( defaultItem == null && alternateItem == null ) {
            return height;
        }
        return height - Label.getFont().getHeight() - 2;
    }

    /**
     * Breaks text into lines no wider than maxWidth: at newlines, else at the last space that fits
     * (the space is dropped); a word longer than a line is cut.
     */
    private static String[] wrap( String text, Font font, int maxWidth ) {
        Vector lines = new Vector();
        if ( text == null ) text = "";
        int length = text.length();
        int start = 0;
        while ( start < length ) {
            int i = start;
            int lastSpace = -1;
            int lineWidth = 0;
            while ( i < length ) {
                char c = text.charAt(i);
                if ( c == '\n' ) break;
                lineWidth += font.charWidth(c);
                if ( lineWidth > maxWidth ) break;
                if ( c == ' ' ) lastSpace = i;
                i++;
            }
            int end;
            int next;
            if ( i >= length ) {
                end = length;
                next = length;
            } else if ( text.charAt(i) == '\n' ) {
                end = i;
                next = i + 1;
            } else if ( text.charAt(i) == ' ' ) {
                end = i;
                next = i + 1;
            } else if ( lastSpace > start ) {
                end = lastSpace;
                next = lastSpace + 1;
            } else {
                end = i > start ? i : start + 1;
                next = end;
            }
            lines.addElement( text.substring(start, end) );
            start = next;
        }
        String[] result = new String[lines.size()];
        lines.copyInto( result );
        return result;
    }
}
