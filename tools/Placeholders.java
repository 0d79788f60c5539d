/*
 * Generates placeholder art for an Android app: PNG drawables plus state-list XML files that
 * switch between an on and an off image. main first draws two rounded icons for each entry of
 * FUNCTIONS. It then splits each ART line into fields and calls image once for an img line, or
 * twice for a sel line before writing the selector XML. image paints one shape onto a transparent
 * canvas, passes any word to drawWord and writes the PNG. drawWord tries font sizes from large to
 * small until the word fits on one line or two.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.imageio.ImageIO;

/**
 * Writes the app's placeholder art: one solid shape each, with the control's word where it has none.
 * Run from the repository root: java tools/Placeholders.java
 * PNGs go to src/main/res/drawable-xhdpi (sizes below are pixels there, twice the dp), state lists to
 * src/main/res/drawable. A line is: kind name width height shape colours word.
 * kind img: one image, colours "fill/text". kind sel: a state list over name_on and name_off (selected
 * or not), colours "onfill/ontext/offfill/offtext", word "on word|off word" or one word for both.
 * Shapes: r rectangle, q rounded rectangle, o oval, s star, g ring, t arrow, 9 bordered nine-patch.
 */
public class Placeholders {
	/**
	 * Colour presets that are spliced into ART lines so they fill the sixth field; img lines need
	 * two colours, sel lines need four.
	 */
	static final String NAV = "37474F/FFFFFF", TOOL = "455A64/FFFFFF", BUY = "C62828/FFFFFF", CART = "2E7D32/FFFFFF",
			TAB = "A88765/FFFFFF/EFEBE9/4E342E", SUBTAB = "5D4037/FFFFFF/F5EFE8/5D4037",
			DRAWER = "7FB4A6/1B3A33/E0E0E0/5F5F5F", TICK = "2E7D32/FFFFFF/E0E0E0/424242";

	/**
	 * Each line is split on its first six spaces only, so the last field may itself hold spaces,
	 * as in "Beauty Box".
	 */
	static final String[] ART = {
		// controls the layouts show
		"img btn_menu 96 96 q " + NAV + " Menu",
		"img btn_cart 96 96 q " + NAV + " Cart",
		"sel tab_home 144 96 r " + TAB + " Home",
		"sel tab_beautybox 144 96 r " + TAB + " Beauty Box",
		"sel tab_skincv 144 96 r " + TAB + " Skin CV",
		"sel tab_promotions 144 96 r " + TAB + " Promotions",
		"sel tab_products 144 96 r " + TAB + " Products",
		"sel drawer_mybeautybox 320 64 r " + DRAWER + " My Beauty Box",
		"sel drawer_wishlist 320 64 r " + DRAWER + " Wish list",
		"sel drawer_purchased 320 64 r " + DRAWER + " Purchased products",
		"sel drawer_orders 320 64 r " + DRAWER + " Orders",
		"sel drawer_nmoney 320 64 r " + DRAWER + " N-money",
		"sel drawer_scan 320 64 r " + DRAWER + " Scan",
		"sel drawer_history 320 64 r " + DRAWER + " Activity history",
		"sel drawer_messages 320 64 r " + DRAWER + " Messages",
		"img drawer_settings 320 64 r 7FB4A6/1B3A33 Settings",
		"img profile_frame 160 160 g 7FB4A6/000000 -",
		"img btn_edit_profile 48 48 o " + TOOL + " Edit",
		"img btn_close 96 96 o " + TOOL + " Close",
		"img btn_howitworks 96 96 q " + TOOL + " How it works",
		"sel bbtab_about 180 96 r " + SUBTAB + " About",
		"sel bbtab_reviews 180 96 r " + SUBTAB + " Reviews",
		"sel bbtab_bestselling 180 96 r " + SUBTAB + " Best selling",
		"sel bbtab_order 180 96 r " + SUBTAB + " Order",
		"img btn_buynow 96 96 q " + BUY + " Buy now",
		"img btn_addcart 96 96 q " + CART + " Add to cart",
		"img btn_web 96 96 q " + TOOL + " Web",
		"img btn_choosephoto 96 96 q " + TOOL + " Choose photo",
		"img btn_removephoto 96 96 q " + TOOL + " Remove photo",
		"img btn_filter 96 96 q " + TOOL + " Filter",
		"img btn_search 96 96 q " + TOOL + " Search",
		"img btn_edit 96 96 q " + TOOL + " Edit",
		"img btn_delete 96 96 q B71C1C/FFFFFF Delete",
		"sel carttab_mycart 224 96 r " + SUBTAB + " My cart",
		"sel carttab_delivery 224 96 r " + SUBTAB + " Delivery",
		"sel carttab_payment 224 96 r " + SUBTAB + " Payment",
		"sel pdtab_description 240 96 r " + SUBTAB + " Description",
		"sel pdtab_reviews 240 96 r " + SUBTAB + " Reviews",
		"sel pdtab_recommended 240 96 r " + SUBTAB + " Recommended",
		"img arrow_next 48 96 t 9E9E9E/000000 -",
		"img photo_placeholder 160 160 o BDBDBD/424242 Photo",
		"img badge_hero 48 48 o F9A825/3E2723 Hero",
		"img badge_referral 96 96 o 6A1B9A/FFFFFF Referral",
		"sel toggle_push 96 96 q 2E7D32/FFFFFF/E0E0E0/424242 On|Off",
		"sel toggle_agree 96 96 q " + TICK + " \u2713 Agree|Agree",
		"sel toggle_current 96 96 q " + TICK + " \u2713 Current|Current",
		"sel toggle_new 96 96 q " + TICK + " \u2713 New|New",
		"sel toggle_facebook 96 96 q 3B5998/FFFFFF/E0E0E0/424242 \u2713 Facebook|Facebook",
		"sel toggle_reason1 96 96 q " + TICK + " \u2713 Reason 1|Reason 1",
		"sel toggle_reason2 96 96 q " + TICK + " \u2713 Reason 2|Reason 2",
		"sel toggle_reason3 96 96 q " + TICK + " \u2713 Reason 3|Reason 3",
		"sel toggle_reason4 96 96 q " + TICK + " \u2713 Reason 4|Reason 4",
		"sel toggle_reason5 96 96 q " + TICK + " \u2713 Reason 5|Reason 5",
		"sel toggle_reason6 96 96 q " + TICK + " \u2713 Other|Other",
		"sel choice_bg 16 16 r C8E6C9/000000/F5F5F5/000000 -",
		"sel shipping_bg 16 16 r FFFFFF/000000/6D4C41/000000 -",
		// art the code sets
		"img bestselling_btn_share 96 96 o 7FB4A6/1B3A33 Share",
		"img product_btn_share 96 96 o A88765/231A10 Share",
		"img bestselling_btn_userguide 240 64 q 7FB4A6/1B3A33 User guide",
		"img product_btn_userguide 240 64 q A88765/231A10 User guide",
		"sel bestselling_like_selector 96 96 o 7FB4A6/1B3A33/E0E0E0/424242 \u2665 Liked|Like",
		"sel product_like_selector 96 96 o A88765/231A10/E0E0E0/424242 \u2665 Liked|Like",
		"img bestselling_dot_off 12 12 o 7FB4A6/000000 -",
		"img product_dot_off 12 12 o A88765/000000 -",
		"img bestselling_topbar 320 48 r 7FB4A6/1B3A33 Best selling",
		"img product_topbar 320 48 r A88765/231A10 Product",
		"img topbar_skin_cv 320 48 r 8E7CC3/1E1433 Skin CV",
		"img bestsellingcomment_bg 16 16 r EAF4F1/000000 -",
		"img product_bg 16 16 r F5EFE8/000000 -",
		"img bestsellingcomment_image_profile_default 96 96 o BDBDBD/000000 -",
		"img product_profile_default 96 96 o BDBDBD/000000 -",
		"img bestsellingcomment_star_on 40 40 s 7FB4A6/000000 -",
		"img bestsellingcomment_star_off 40 40 s D9D9D9/000000 -",
		"img product_star_on 40 40 s A88765/000000 -",
		"img product_star_off 40 40 s D9D9D9/000000 -",
		"img product_star_small_on 24 24 s F5B400/000000 -",
		"img product_star_small_off 24 24 s D9D9D9/000000 -",
		"img border_9e9e9f 24 24 9 9E9E9F/FFFFFF -",
		"img border_bestselling 24 24 9 7FB4A6/FFFFFF -",
		"img border_product 24 24 9 A88765/FFFFFF -",
	};

	/** The function icons, brown for products, green for hero products, by their number in the code. */
	static final String[] FUNCTIONS = { "Mother & baby", "Lip", "Hair", "Body", "Sun care", "Hydration", "Oil control",
			"Lightening", "Eye care", "Cleansing", "Anti-aging" };

	/**
	 * These are relative paths, so they resolve against the working directory; that is why the
	 * tool must run from the repository root.
	 */
	static final String PNG = "src/main/res/drawable-xhdpi/", XML = "src/main/res/drawable/";

	public static void main(String[] args) throws IOException {
		// Creates the PNG folder and any missing parents before the first image is written into
		// it.
		new File(PNG).mkdirs();
		// Icons are numbered from 1, so FUNCTIONS[0] becomes product_icon_brown_1 and
		// product_icon_green_1.
		for (int i = 0; i < FUNCTIONS.length; i++) {
			image("product_icon_brown_" + (i + 1), 128, 64, 'q', "8D6E63", "FFFFFF", FUNCTIONS[i]);
			image("product_icon_green_" + (i + 1), 128, 64, 'q', "2F6B5C", "FFFFFF", FUNCTIONS[i]);
		}
		for (String line : ART) {
			// The limit of 7 leaves the word field whole; "sel tab_home 144 96 r
			// A88765/FFFFFF/EFEBE9/4E342E Home" gives f[5] four colours and f[6] "Home".
			String[] f = line.split(" ", 7);
			int w = Integer.parseInt(f[2]), h = Integer.parseInt(f[3]);
			char shape = f[4].charAt(0);
			String[] c = f[5].split("/"), word = f[6].split("\\|");
			// An img line reads only c[0] and c[1]; any further colours are ignored.
			if (f[0].equals("img")) {
				image(f[1], w, h, shape, c[0], c[1], word[0]);
				continue;
			}
			// The on image takes colours 0 and 1, and the off image takes colours 2 and 3.
			image(f[1] + "_on", w, h, shape, c[0], c[1], word[0]);
			image(f[1] + "_off", w, h, shape, c[2], c[3], word[word.length - 1]);
			// The selector uses the first item that matches, so the selected item must come first;
			// the stateless fallback after it catches every other state.
			Writer out = new FileWriter(XML + f[1] + ".xml");
			out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
					+ "<selector xmlns:android=\"http://schemas.android.com/apk/res/android\">\n"
					+ "<item android:state_selected=\"true\" android:drawable=\"@drawable/" + f[1] + "_on\"/>\n"
					+ "<item android:drawable=\"@drawable/" + f[1] + "_off\"/>\n"
					+ "</selector>\n");
			out.close();
		}
	}

	static void image(String name, int w, int h, char shape, String fill, String text, String word) throws IOException {
		boolean nine = shape == '9';
		// A new TYPE_INT_ARGB image starts fully transparent, so pixels outside an oval, star or
		// arrow stay clear. A nine-patch gets one extra pixel on each side for its markers.
		BufferedImage img = new BufferedImage(nine ? w + 2 : w, nine ? h + 2 : h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// The colour is parsed as hex RGB and passed to the opaque Color constructor.
		g.setColor(new Color(Integer.parseInt(fill, 16)));
		switch (shape) {
		case 'r':
			g.fillRect(0, 0, w, h);
			break;
		case 'q':
			// The corner arc is a third of the height, so a 96px button gets a 32px arc.
			g.fillRoundRect(0, 0, w, h, h / 3, h / 3);
			break;
		case 'o':
			g.fillOval(0, 0, w, h);
			break;
		case 'g':
			g.fillOval(0, 0, w, h);
			// The Clear composite erases the inner oval. It is inset by w/16 on each side, so a
			// 160px frame leaves a ring 10px thick.
			g.setComposite(AlphaComposite.Clear);
			g.fillOval(w / 16, h / 16, w - w / 8, h - h / 8);
			break;
		case 't':
			// A right-pointing triangle spanning the middle half of the height; for 48x96 its
			// points are (6,24), (42,48) and (6,72).
			g.fillPolygon(new int[] { w / 8, w - w / 8, w / 8 }, new int[] { h / 4, h / 2, h - h / 4 }, 3);
			break;
		case 's':
			Polygon star = new Polygon();
			for (int i = 0; i < 10; i++) {
				// Ten points alternate between an outer radius of 0.5w and an inner radius of
				// 0.2w, 36 degrees apart, starting straight up. The y values move down by 5% of h;
				// for 40x40 the first point is (20,2).
				double r = (i % 2 == 0 ? 0.5 : 0.2) * w, a = Math.PI * i / 5 - Math.PI / 2;
				star.addPoint((int) Math.round(w / 2 + r * Math.cos(a)), (int) Math.round(h / 2 + 0.05 * h + r * Math.sin(a)));
			}
			g.fillPolygon(star);
			break;
		case '9':
			// a 2px border around a white fill; the black marks of the outer pixel row and column say that the
			// middle stretches and that the content sits 8px in
			g.fillRect(1, 1, w, h);
			// In a nine-patch the text colour becomes the inner fill. For w=24 the outer fill
			// covers 1 to 24 and the inner fill covers 3 to 22, which leaves the 2px border.
			g.setColor(new Color(Integer.parseInt(text, 16)));
			g.fillRect(3, 3, w - 4, h - 4);
			g.setColor(Color.BLACK);
			// The top and left markers cover two pixels at the middle, which is the stretchable
			// part; for w=24 that is x 12 and 13.
			g.fillRect(w / 2, 0, 2, 1);
			g.fillRect(0, h / 2, 1, 2);
			// The bottom and right markers start at 9, which is 8px inside the visible area that
			// begins at 1. For 24 they cover 9 to 16 and mark the content area.
			g.fillRect(9, h + 1, w - 16, 1);
			g.fillRect(w + 1, 9, 1, h - 16);
			break;
		}
		// "-" marks art with no word.
		if (!word.equals("-")) {
			g.setColor(new Color(Integer.parseInt(text, 16)));
			// Ovals allow only 72% of the box, because their curved edges cut into the corners.
			drawWord(g, word, w, h, shape == 'o' ? 0.72 : 0.86);
		}
		// Android reads the .9.png suffix as a nine-patch and removes the marker border.
		ImageIO.write(img, "png", new File(PNG + name + (nine ? ".9.png" : ".png")));
	}

	/** The word centred, as large as fits, on two lines where that lets it be larger. */
	static void drawWord(Graphics2D g, String word, int w, int h, double room) {
		// Looks for the first space at or after the middle. "Beauty Box" searches from 4 and finds
		// 6, which gives "Beauty" / "Box". If there is no such space, the last space is used
		// instead.
		int space = word.indexOf(' ', word.length() / 2 - 1);
		if (space < 0)
			space = word.lastIndexOf(' ');
		// At each size the single line is tried first, so the text wraps only when one line would
		// not fit at that size.
		String[][] ways = space < 0 ? new String[][] { { word } }
				: new String[][] { { word }, { word.substring(0, space), word.substring(space + 1) } };
		// The search starts at a quarter of the height, so 24 for h=96, and shrinks one point at a
		// time down to 7. With h below 28 the loop never runs.
		for (int size = h / 4; size > 6; size--) {
			g.setFont(new Font("DejaVu Sans", Font.BOLD, size));
			FontMetrics m = g.getFontMetrics();
			int lineHeight = m.getAscent() + m.getDescent();
			for (String[] lines : ways) {
				int widest = 0;
				for (String line : lines)
					widest = Math.max(widest, m.stringWidth(line));
				// The widest line must fit within the room fraction of the width, and all the
				// lines together within the same fraction of the height.
				if (widest > w * room || lineHeight * lines.length > h * room)
					continue;
				// Centres the whole block vertically. drawString takes a baseline, so the first
				// line sits one ascent below the top of the block.
				int y = (h - lineHeight * lines.length) / 2 + m.getAscent();
				for (String line : lines) {
					g.drawString(line, (w - m.stringWidth(line)) / 2, y);
					y += lineHeight;
				}
				return;
			}
		}
		// Reached only when neither layout fits at any size tried.
		throw new IllegalStateException("no room for " + word);
	}
}
