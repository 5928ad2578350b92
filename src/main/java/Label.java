import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// one entry of a menu screen (InfoPanel)
// - type 0: a selectable line (String), or a choice (String[], or Object[] of Labels) moved with
//   left/right
// - type 1: a caption (String)
// - type 2: text wrapped to the panel width (String)
// - type 5: { text, InfoPanel }, a selectable line that leads to that panel
// - type 6: { text, byte[] {image, anchor} } or just byte[] {image, anchor}: an image, text after it
// - type 7: a progress bar, byte[] { percent, width in percent of the panel, height in px }
public class Label {
    public int type;
    public Object data;

    // extra space above the item
    public int gap;

    // top of the item inside the panel before scrolling, set by InfoPanel.layout()
    int y;

    // the lines of a type 2 text, set by InfoPanel.layout()
    String[] lines;

    // index of the shown value of a choice
    private int selected;

    // space between a choice's arrows and its value
    private static final int ARROW_GAP = 4;

    // colour of the filled part of a progress bar
    private static final int BAR_COLOR = 0x2a62b8;

    public Label( int type, Object data ) {
        this.type = type;
        this.data = data;
    }

    static Font getFont() {
        return GMIDlet.font != null ? GMIDlet.font : Font.getDefaultFont();
    }

    public int getHeight() {
        int fontHeight = getFont().getHeight();
        switch ( type ) {
        case 2:
            return lines == null ? fontHeight : lines.length * fontHeight;
        case 6: {
            int h = GMIDlet.imageHeight( getImage() );
            if ( getText() != null && fontHeight > h ) {
                h = fontHeight;
            }
            return h;
        }
        case 7: {
            byte[] bar = (byte[])data;
            return bar.length > 2 ? bar[2] : 4;
        }
        default:
            if ( isChoice() ) {
                // The tallest value, so the line keeps its height while the value changes.
                int h = fontHeight;
                Object[] values = (Object[])data;
                for ( int i=0; i < values.length; i++ ) {
                    if ( values[i] instanceof Label && ((Label)values[i]).getHeight() > h ) {
                        h = ((Label)values[i]).getHeight();
                    }
                }
                return h;
            }
            return fontHeight;
        }
    }

    public void setSelected( int index ) {
        selected = index;
    }

    public int getSelected() {
        return selected;
    }

    // true for type 0 whose data is a list of values (String[] or Object[] of Labels)
    boolean isChoice() {
        return type == 0 && data instanceof Object[] && ((Object[])data).length > 0;
    }

    boolean isSelectable() {
        return type == 0 || type == 5;
    }

    // the text of the item (of a choice: its shown value), or null when it has none
    String getText() {
        Object d = data;
        if ( isChoice() ) {
            d = ((Object[])d)[selected];
            if ( d instanceof Label ) {
                return ((Label)d).getText();
            }
        } else if ( d instanceof Object[] && type != 0 ) {
            // types 5 and 6: { text, ... }
            d = ((Object[])d)[0];
        }
        return d instanceof String ? (String)d : null;
    }

    // image index of a type 6 item
    private int getImage() {
        return getImageData()[0];
    }

    private byte[] getImageData() {
        if ( data instanceof Object[] ) {
            return (byte[])((Object[])data)[1];
        }
        return (byte[])data;
    }

    // width of the item without a choice's arrows
    private int getContentWidth( Font font ) {
        if ( type == 6 ) {
            String text = getText();
            return GMIDlet.imageWidth( getImage() ) + ( text != null ? font.stringWidth(text) : 0 );
        }
        String text = getText();
        return text != null ? font.stringWidth(text) : 0;
    }

    /**
     * Draws the item in the column x..x+width with its top at y, centred in the column or at its
     * left edge. Text is drawn in the current colour of g.
     */
    void paint( Graphics g, int x, int y, int width, boolean centred ) {
        Font font = getFont();
        int height = getHeight();
        if ( type == 7 ) {
            paintBar( g, x, y, width, centred );
        } else if ( type == 2 ) {
            if ( lines == null ) return;
            for ( int i=0; i < lines.length; i++ ) {
                int lx = centred ? x + ((width - font.stringWidth(lines[i]))>>1) : x;
                g.drawString( lines[i], lx, y + i*font.getHeight(), Graphics.TOP|Graphics.LEFT );
            }
        } else if ( isChoice() ) {
            paintChoice( g, font, x, y, width, height, centred );
        } else {
            int w = getContentWidth( font );
            paintContent( g, font, centred ? x + ((width - w)>>1) : x, y, height );
        }
    }

    // draws the item (not a choice) with its left edge at x, centred in the line height
    private void paintContent( Graphics g, Font font, int x, int y, int height ) {
        String text = getText();
        if ( type == 6 ) {
            byte[] image = getImageData();
            int anchor = image[1];
            int iw = GMIDlet.imageWidth( image[0] );
            // The anchor places the image in its own box: iw wide, the line high.
            int ax = x;
            if ( (anchor & Graphics.HCENTER) != 0 ) {
                ax = x + (iw>>1);
            } else if ( (anchor & Graphics.RIGHT) != 0 ) {
                ax = x + iw;
            }
            int ay = y;
            if ( (anchor & Graphics.VCENTER) != 0 ) {
                ay = y + (height>>1);
            } else if ( (anchor & Graphics.BOTTOM) != 0 ) {
                ay = y + height;
            }
            GMIDlet.drawImage( image[0], ax, ay, anchor );
            x += iw;
        }
        if ( text != null ) {
            g.drawString( text, x, y + ((height - font.getHeight())>>1), Graphics.TOP|Graphics.LEFT );
        }
    }

    // draws "< value >", the arrows around the widest value so that they stay put
    private void paintChoice( Graphics g, Font font, int x, int y, int width, int height, boolean centred ) {
        Object[] values = (Object[])data;
        int valueWidth = 0;
        for ( int i=0; i < values.length; i++ ) {
            int w = values[i] instanceof Label ? ((Label)values[i]).getContentWidth(font)
                    : font.stringWidth( String.valueOf(values[i]) );
            if ( w > valueWidth ) valueWidth = w;
        }
        int arrowWidth = font.stringWidth( ">" );
        int boxWidth = 2*(arrowWidth + ARROW_GAP) + valueWidth;
        int bx = x;
        if ( centred && boxWidth < width ) {
            bx = x + ((width - boxWidth)>>1);
        }
        int ty = y + ((height - font.getHeight())>>1);
        g.drawString( "<", bx, ty, Graphics.TOP|Graphics.LEFT );
        g.drawString( ">", bx + boxWidth, ty, Graphics.TOP|Graphics.RIGHT );

        int vx = bx + arrowWidth + ARROW_GAP;
        Object value = values[selected];
        if ( value instanceof Label ) {
            // Labels (flag and name) keep to the left, so the flags of two such lines align.
            ((Label)value).paintContent( g, font, vx, y, height );
        } else {
            String text = String.valueOf( value );
            g.drawString( text, vx + ((valueWidth - font.stringWidth(text))>>1), ty, Graphics.TOP|Graphics.LEFT );
        }
    }

    // a frame in the current colour and the part done filled
    private void paintBar( Graphics g, int x, int y, int width, boolean centred ) {
        byte[] bar = (byte[])data;
        int percent = bar.length > 0 ? bar[0] : 0;
        if ( percent < 0 ) percent = 0;
        if ( percent > 100 ) percent = 100;
        int w = bar.length > 1 ? width * bar[1] / 100 : width>>1;
        int h = getHeight();
        if ( w < 3 || h < 1 ) return;
        int bx = centred ? x + ((width - w)>>1) : x;
        int color = g.getColor();
        if ( h > 2 ) {
            g.drawRect( bx, y, w-1, h-1 );
            g.setColor( BAR_COLOR );
            g.fillRect( bx+1, y+1, (w-2) * percent / 100, h-2 );
        } else {
            g.setColor( BAR_COLOR );
            g.fillRect( bx, y, w * percent / 100, h );
        }
        g.setColor( color );
    }
}
