import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends BaseScreen
{
	private static Vector entries;
	public static int cursorIndex;
	
	private int delayFrames;
	
	private int animFrame;
	
	private short iconId;
	
	private int barWidth;
	
	private int categoryIndex;
	
	private int columnCount;
	
	private int titleId;
	
	private int[] handTotals = new int[0x4];
	private int[] endValues = new int[0x4];
	
	// Header, column cells and the price, level and description of the item under the cursor.
	private void drawSummary(Graphics g)
	{
		BaseScreen.drawPanel(g, 0, 0, Viewport.width < Viewport.height ? Viewport.width / 2 : Viewport.width, 24);
		BaseScreen.drawLabel(g, titleId, 0, 0, Viewport.width < Viewport.height ? Viewport.width / 2 : Viewport.width, 24, 0x3);
		BaseScreen.drawPanel(g, Viewport.width < Viewport.height ? Viewport.width / 2 : 2 * Viewport.width / 3, Viewport.width < Viewport.height ? 0 : 24,
				Viewport.width < Viewport.height ? Viewport.width - Viewport.width / 2 : Viewport.width - 2 * Viewport.width / 3, 24);
		BaseScreen.drawText(g, new StringBuffer().append("").append(BaseScreen.page.title).append(BaseScreen.loadLabel(253)).toString(),
				Viewport.width < Viewport.height ? Viewport.width / 2 : 2 * Viewport.width / 3, Viewport.width < Viewport.height ? 0 : 24,
				Viewport.width < Viewport.height ? Viewport.width - Viewport.width / 2 : Viewport.width - 2 * Viewport.width / 3, 24, 0x3);
		BaseScreen.drawPanel(g, 0, 24, Viewport.width < Viewport.height ? Viewport.width : 2 * Viewport.width / 3, 24);
		BaseScreen.drawLabel(g, animFrame, 0, 24, Viewport.width < Viewport.height ? Viewport.width : 2 * Viewport.width / 3, 24, 0x6);
		BaseScreen.drawPanel(g, 0, Viewport.width < Viewport.height ? 48 + (10 + 1 * (Viewport.height <= 300 ? 37 : 40)) : 48, Viewport.width,
				Viewport.width < Viewport.height ? Viewport.height - 24 - 24 - (10 + 1 * (Viewport.height <= 300 ? 37 : 40)) - 66 - 38 - 24 : Viewport.height - 24 - 38 - 38 - 48);
		if((Viewport.width < Viewport.height ? 0 : 1) == 0)
			BaseScreen.header.paint(g);
		BaseScreen.drawPanel(g, 0, Viewport.width < Viewport.height ? Viewport.height - 66 - 38 : Viewport.height - 38 - 38,
				Viewport.width < Viewport.height ? Viewport.width : Viewport.width - 50, 38);
		BaseScreen.drawPanel(g, 0, Viewport.width < Viewport.height ? Viewport.height - 66 - 38 - 24 : Viewport.height - 38 - 38 - 24,
				Viewport.width < Viewport.height ? Viewport.width : Viewport.width - 50, 24);
		BaseScreen.drawPanel(g, 0, Viewport.width < Viewport.height ? Viewport.height - 66 : Viewport.height - 38,
				Viewport.width < Viewport.height ? Viewport.width - ((Viewport.height <= 300 ? 37 : 40) + 10) : Viewport.width - 50,
				Viewport.width < Viewport.height ? 66 : 38);
		for(int i = 0; i < columnCount; i++)
			drawCell(g, i,
					5 + (Viewport.width < Viewport.height ? (Viewport.width - 10 - 144) / 5 : (Viewport.width - 50 - 10 - 144) / 5) + 8
					+ i * ((Viewport.width < Viewport.height ? (Viewport.width - 10 - 144) / 5 : (Viewport.width - 50 - 10 - 144) / 5) + 28 + 8),
					(Viewport.width < Viewport.height ? Viewport.height - 66 - 38 : Viewport.height - 38 - 38) + 5, false, false);

		BaseScreen.cursor.paint(g);
		BaseScreen.drawPanel(g, 0, Viewport.width < Viewport.height ? Viewport.height - 66 - 38 - 24 : Viewport.height - 38 - 38 - 24,
				Viewport.width < Viewport.height ? Viewport.width : Viewport.width - 50, 24);
		int value = BaseScreen.getItemValue(BaseScreen.slotIds[(categoryIndex << 2) + (0 + BaseScreen.cursor.index)]);
		BaseScreen.drawText(g, new StringBuffer().append(BaseScreen.loadLabel(276)).append(" ").append(value).toString(), 0,
				Viewport.width < Viewport.height ? Viewport.height - 66 - 38 - 24 : Viewport.height - 38 - 38 - 24,
				Viewport.width < Viewport.height ? Viewport.width : Viewport.width - 50, 24, 0x6);
		if(!(titleId == 234 | titleId == 237))
		{
			int level = BaseScreen.getLevel(BaseScreen.slotIds[(categoryIndex << 2) + (0 + BaseScreen.cursor.index)]);
			BaseScreen.drawText(g, new StringBuffer().append(BaseScreen.loadLabel(279)).append(" ").append(level).toString(), 0,
					Viewport.width < Viewport.height ? Viewport.height - 66 - 38 - 24 : Viewport.height - 38 - 38 - 24,
					Viewport.width < Viewport.height ? Viewport.width : Viewport.width - 50, 24, 0xa);
		}
		short s = BaseScreen.slotIds[(categoryIndex << 2) + (0 + BaseScreen.cursor.index)];
		BaseScreen.drawText(g, BaseScreen.loadText(BaseScreen.itemData[(s << 3) + 2]), 0,
				Viewport.width < Viewport.height ? Viewport.height - 66 : Viewport.height - 38,
				Viewport.width < Viewport.height ? Viewport.width - ((Viewport.height <= 300 ? 37 : 40) + 10) : Viewport.width - 50,
				Viewport.width < Viewport.height ? 66 : 38, 0x6);
	}
	
	// Same screen for the row under the row cursor, with a marker per column for the effect of the item.
	private void drawStatsPanel(Graphics g)
	{
		int row = BaseScreen.rowCursor.index;
		BaseScreen.drawPanel(g, 0, 0, Viewport.width < Viewport.height ? Viewport.width / 2 : Viewport.width, 24);
		BaseScreen.drawLabel(g, titleId, 0, 0, Viewport.width < Viewport.height ? Viewport.width / 2 : Viewport.width, 24, 0x3);
		BaseScreen.drawPanel(g, Viewport.width < Viewport.height ? Viewport.width / 2 : 2 * Viewport.width / 3, Viewport.width < Viewport.height ? 0 : 24,
				Viewport.width < Viewport.height ? Viewport.width - Viewport.width / 2 : Viewport.width - 2 * Viewport.width / 3, 24);
		BaseScreen.drawText(g, new StringBuffer().append("").append(BaseScreen.page.title).append(BaseScreen.loadLabel(253)).toString(),
				Viewport.width < Viewport.height ? Viewport.width / 2 : 2 * Viewport.width / 3, Viewport.width < Viewport.height ? 0 : 24,
				Viewport.width < Viewport.height ? Viewport.width - Viewport.width / 2 : Viewport.width - 2 * Viewport.width / 3, 24, 0x3);
		BaseScreen.drawPanel(g, 0, 24, Viewport.width < Viewport.height ? Viewport.width : 2 * Viewport.width / 3, 24);
		BaseScreen.drawLabel(g, animFrame, 0, 24, Viewport.width < Viewport.height ? Viewport.width : 2 * Viewport.width / 3, 24, 0x6);
		if((Viewport.width < Viewport.height ? 0 : 1) == 0)
			BaseScreen.header.paint(g);
		BaseScreen.drawPanel(g, 0, Viewport.width < Viewport.height ? Viewport.height - 66 - 38 : Viewport.height - 52 - 38, Viewport.width, 38);
		BaseScreen.drawPanel(g, 0, Viewport.width < Viewport.height ? Viewport.height - 66 - 38 - 24 : Viewport.height - 52 - 38 - 24,
				Viewport.width < Viewport.height ? Viewport.width : Viewport.width - 130, 24);
		BaseScreen.drawPanel(g, 0, Viewport.width < Viewport.height ? Viewport.height - 66 : Viewport.height - 52,
				Viewport.width < Viewport.height ? Viewport.width - ((Viewport.height <= 300 ? 37 : 40) + 10) : Viewport.width - 100,
				Viewport.width < Viewport.height ? 66 : 52);
		for(int i = 0; i < columnCount; i++)
			drawCell(g, i, 5 + (Viewport.width - 10 - 144) / 5 + 8 + i * ((Viewport.width - 10 - 144) / 5 + 28 + 8),
					(Viewport.width < Viewport.height ? Viewport.height - 66 - 38 : Viewport.height - 52 - 38) + 5, false, false);

		BaseScreen.drawPanel(g, 0, Viewport.width < Viewport.height ? 48 + (10 + 1 * (Viewport.height <= 300 ? 37 : 40)) : 48, Viewport.width,
				Viewport.width < Viewport.height ? Viewport.height - 24 - 24 - (10 + 1 * (Viewport.height <= 300 ? 37 : 40)) - 66 - 38 - 24 : Viewport.height - 52 - 48 - 38 - 24);
		BaseScreen.drawPanel(g, Viewport.width < Viewport.height ? 0 : Viewport.width - 130,
				Viewport.width < Viewport.height
				? Viewport.height - 66 - 38 - 24
				- (10 + 1 * (Viewport.height <= 300 ? 37 : 40) + ((Viewport.height <= 300 ? 37 : 40) >= 35 ? Viewport.height <= 300 ? 37 : 40 : 35)) - 24
				: 48, Viewport.width < Viewport.height ? Viewport.width : 130,
				Viewport.width < Viewport.height ? 10 + 1 * (Viewport.height <= 300 ? 37 : 40) + ((Viewport.height <= 300 ? 37 : 40) >= 35 ? Viewport.height <= 300 ? 37 : 40 : 35)
				: Viewport.height - 52 - 48 - 38 - 24 + 24);
		BaseScreen.marker.drawAt(g, 6, 5, (Viewport.width < Viewport.height ? 48 + (10 + 1 * (Viewport.height <= 300 ? 37 : 40)) : 48) + 5);
		BaseScreen.drawIcon(g, BaseScreen.page.rowData[row], (Viewport.width < Viewport.height ? 48 + (10 + 1 * (Viewport.height <= 300 ? 37 : 40)) : 48) + 5);
		int value = BaseScreen.getItemValue(BaseScreen.page.rowData[row][0]);
		BaseScreen.drawText(g, new StringBuffer().append(BaseScreen.loadLabel(276)).append(" ").append(value).toString(), 0,
				Viewport.width < Viewport.height ? Viewport.height - 66 - 38 - 24 : Viewport.height - 52 - 38 - 24,
				Viewport.width < Viewport.height ? Viewport.width : Viewport.width - 130, 24, 0x6);
		short s;
		if((s = BaseScreen.page.rowData[row][0]) >= 49 && s <= 151)
		{
			int level = BaseScreen.getLevel(BaseScreen.page.rowData[row][0]);
			BaseScreen.drawText(g, new StringBuffer().append(BaseScreen.loadLabel(279)).append(" ").append(level).toString(), 0,
					Viewport.width < Viewport.height ? Viewport.height - 66 - 38 - 24 : Viewport.height - 52 - 38 - 24,
					Viewport.width < Viewport.height ? Viewport.width : Viewport.width - 130, 24, 0xa);
		}
		BaseScreen.drawText(g, BaseScreen.loadText(BaseScreen.itemData[(BaseScreen.page.rowData[row][0] << 3) + 2]), 0,
				Viewport.width < Viewport.height ? Viewport.height - 66 : Viewport.height - 52,
				Viewport.width < Viewport.height ? Viewport.width - ((Viewport.height <= 300 ? 37 : 40) + 10) : Viewport.width - 100,
				Viewport.width < Viewport.height ? 66 : 52, 0x6);
		if(s >= 49 && s <= 151)
		{
			handTotals = countsForTile(s);
			endValues = evaluateTileAll(s);
		}
		for(int i = 0; i < columnCount; i++)
		{
			if(s >= 49 && s <= 151)
			{
				if(handTotals[i] != endValues[i] || countMatching(s, BaseScreen.page.sprites[i]) != 0)
					drawIndicator(g, 0, handTotals[i], endValues[i], 5 + (Viewport.width - 10 - 144) / 5 + i * ((Viewport.width - 10 - 144) / 5 + 28 + 8),
							(Viewport.width < Viewport.height ? Viewport.height - 66 - 38 : Viewport.height - 52 - 38) + 5, true);
			} else
			if(s >= 152 && s <= 191 && (countSlot(i, (short)(s - 151)) & 1) != 0)
			{
				BaseScreen.marker.drawAt(g, 2, 5 + (Viewport.width - 10 - 144) / 5 + i * ((Viewport.width - 10 - 144) / 5 + 28 + 8),
						(Viewport.width < Viewport.height ? Viewport.height - 66 - 38 : Viewport.height - 52 - 38) + 5);
			}
		}
	}
	
	// Selected slot with its icon panel and the per-column markers.
	private void drawItemDetails(Graphics g)
	{
		BaseScreen.drawPanel(g, 0, 0, Viewport.width < Viewport.height ? Viewport.width / 2 : Viewport.width, 24);
		BaseScreen.drawLabel(g, titleId, 0, 0, Viewport.width < Viewport.height ? Viewport.width / 2 : Viewport.width, 24, 0x3);
		BaseScreen.drawPanel(g, Viewport.width < Viewport.height ? Viewport.width / 2 : 2 * Viewport.width / 3, Viewport.width < Viewport.height ? 0 : 24,
				Viewport.width < Viewport.height ? Viewport.width - Viewport.width / 2 : Viewport.width - 2 * Viewport.width / 3, 24);
		BaseScreen.drawText(g, new StringBuffer().append("").append(BaseScreen.page.title).append(BaseScreen.loadLabel(253)).toString(),
				Viewport.width < Viewport.height ? Viewport.width / 2 : 2 * Viewport.width / 3, Viewport.width < Viewport.height ? 0 : 24,
				Viewport.width < Viewport.height ? Viewport.width - Viewport.width / 2 : Viewport.width - 2 * Viewport.width / 3, 24, 0x3);
		BaseScreen.drawPanel(g, 0, 24, Viewport.width < Viewport.height ? Viewport.width : 2 * Viewport.width / 3, 24);
		BaseScreen.drawLabel(g, animFrame, 0, 24, Viewport.width < Viewport.height ? Viewport.width : 2 * Viewport.width / 3, 24, 0x6);
		BaseScreen.drawPanel(g, 0, Viewport.width < Viewport.height ? 48 + (10 + 1 * (Viewport.height <= 300 ? 37 : 40)) : 48, Viewport.width,
				Viewport.width < Viewport.height ? Viewport.height - 24 - 24 - (10 + 1 * (Viewport.height <= 300 ? 37 : 40)) - 66 - 38 - 24 : Viewport.height - 24 - 38 - 38 - 48);
		BaseScreen.drawPanel(g, Viewport.width < Viewport.height ? 0 : Viewport.width - 130,
				Viewport.width < Viewport.height
				? Viewport.height - 66 - 38 - 24
				- (10 + 1 * (Viewport.height <= 300 ? 37 : 40) + ((Viewport.height <= 300 ? 37 : 40) >= 35 ? Viewport.height <= 300 ? 37 : 40 : 35)) - 24
				: 48, Viewport.width < Viewport.height ? Viewport.width : 130,
				Viewport.width < Viewport.height ? 10 + 1 * (Viewport.height <= 300 ? 37 : 40) + ((Viewport.height <= 300 ? 37 : 40) >= 35 ? Viewport.height <= 300 ? 37 : 40 : 35)
				: Viewport.height - 24 - 38 - 38 - 48);
		BaseScreen.marker.drawAt(g, 6, 5, (Viewport.width < Viewport.height ? 48 + (10 + 1 * (Viewport.height <= 300 ? 37 : 40)) : 48) + 5);
		BaseScreen.drawItemIcon(g, iconId, (Viewport.width < Viewport.height ? 48 + (10 + 1 * (Viewport.height <= 300 ? 37 : 40)) : 48) + 5);
		if((Viewport.width < Viewport.height ? 0 : 1) == 0)
			BaseScreen.header.paint(g);
		short s = BaseScreen.slotIds[(categoryIndex << 2) + (0 + BaseScreen.cursor.index)];
		BaseScreen.drawPanel(g, 0, Viewport.width < Viewport.height ? Viewport.height - 66 : Viewport.height - 38,
				Viewport.width < Viewport.height ? Viewport.width - ((Viewport.height <= 300 ? 37 : 40) + 10) : Viewport.width - 50,
				Viewport.width < Viewport.height ? 66 : 38);
		BaseScreen.drawText(g, BaseScreen.loadText(BaseScreen.itemData[(s << 3) + 2]), 0,
				Viewport.width < Viewport.height ? Viewport.height - 66 : Viewport.height - 38,
				Viewport.width < Viewport.height ? Viewport.width - ((Viewport.height <= 300 ? 37 : 40) + 10) : Viewport.width - 50,
				Viewport.width < Viewport.height ? 66 : 38, 0x6);
		int value = BaseScreen.getItemValue(BaseScreen.slotIds[(categoryIndex << 2) + (0 + BaseScreen.cursor.index)]);
		BaseScreen.drawPanel(g, 0, Viewport.width < Viewport.height ? Viewport.height - 66 - 38 - 24 : Viewport.height - 38 - 38 - 24,
				Viewport.width < Viewport.height ? Viewport.width : Viewport.width - 50, 24);
		BaseScreen.drawText(g, new StringBuffer().append(BaseScreen.loadLabel(276)).append(" ").append(value).toString(), 0,
				Viewport.width < Viewport.height ? Viewport.height - 66 - 38 - 24 : Viewport.height - 38 - 38 - 24,
				Viewport.width < Viewport.height ? Viewport.width : Viewport.width - 50, 24, 0x6);
		if(!(titleId == 234 | titleId == 237))
		{
			int level = BaseScreen.getLevel(BaseScreen.slotIds[(categoryIndex << 2) + (0 + BaseScreen.cursor.index)]);
			BaseScreen.drawText(g, new StringBuffer().append(BaseScreen.loadLabel(279)).append(" ").append(level).toString(), 0,
					Viewport.width < Viewport.height ? Viewport.height - 66 - 38 - 24 : Viewport.height - 38 - 38 - 24,
					Viewport.width < Viewport.height ? Viewport.width : Viewport.width - 50, 24, 0xa);
		}
		BaseScreen.drawPanel(g, 0, Viewport.width < Viewport.height ? Viewport.height - 66 - 38 : Viewport.height - 38 - 38,
				Viewport.width < Viewport.height ? Viewport.width : Viewport.width - 50, 38);
		for(int i = 0; i < columnCount; i++)
			drawCell(g, i,
					5 + (Viewport.width < Viewport.height ? (Viewport.width - 10 - 144) / 5 : (Viewport.width - 50 - 10 - 144) / 5) + 8
					+ i * ((Viewport.width < Viewport.height ? (Viewport.width - 10 - 144) / 5 : (Viewport.width - 50 - 10 - 144) / 5) + 28 + 8),
					(Viewport.width < Viewport.height ? Viewport.height - 66 - 38 : Viewport.height - 38 - 38) + 5, false, false);

		short slotItem = BaseScreen.slotIds[(categoryIndex << 2) + (0 + BaseScreen.cursor.index)];
		for(int i = 0; i < columnCount; i++)
		{
			if(slotItem >= 49 && slotItem <= 151)
			{
				if(handTotals[i] != endValues[i] || countMatching(slotItem, BaseScreen.page.sprites[i]) != 0)
					drawIndicator(g, 0, handTotals[i], endValues[i],
							5 + (Viewport.width < Viewport.height ? (Viewport.width - 10 - 144) / 5 : (Viewport.width - 50 - 10 - 144) / 5)
							+ i * ((Viewport.width < Viewport.height ? (Viewport.width - 10 - 144) / 5 : (Viewport.width - 50 - 10 - 144) / 5) + 28 + 8),
							(Viewport.width < Viewport.height ? Viewport.height - 66 - 38 : Viewport.height - 38 - 38) + 5, true);
			} else
			if(slotItem >= 152 && slotItem <= 191 && (countSlot(i, (short)(slotItem - 151)) & 1) != 0)
			{
				BaseScreen.marker.drawAt(g, 2,
						5 + (Viewport.width < Viewport.height ? (Viewport.width - 10 - 144) / 5 : (Viewport.width - 50 - 10 - 144) / 5)
						+ i * ((Viewport.width < Viewport.height ? (Viewport.width - 10 - 144) / 5 : (Viewport.width - 50 - 10 - 144) / 5) + 28 + 8),
						(Viewport.width < Viewport.height ? Viewport.height - 66 - 38 : Viewport.height - 38 - 38) + 5);
			}
		}
	}
	
	private void moveCursor(int direction, int maxUnits)
	{
		int r;
		int l;
		if(direction >= 0)
		{
			l = 1;
			r = maxUnits - 1;
		} else
		{
			l = 2;
			r = maxUnits;
		}
		if(l <= barWidth && barWidth <= r)
		{
			BaseScreen.playSound(1, 0);
			if(1 <= barWidth + direction && barWidth + direction < maxUnits)
				barWidth += direction;
			else
				barWidth = 1 > barWidth + direction ? 1 : maxUnits;
		} else
		{
			BaseScreen.playSound(1, 3);
		}
	}
	
	private static int getStatValue(short itemId)
	{
		int raw = (char)BaseScreen.itemData[(itemId << 3) + 5];
		return raw << 1;
	}
	private void refreshSlots()
	{
		for(int i = 0; i < 4; i++)
		{
			short id = BaseScreen.slotIds[(categoryIndex << 2) + i];
			BaseScreen.cursor.values[i] = BaseScreen.itemData[(id << 3) + 4];
			BaseScreen.cursor.labels[i] = Viewport.encode(BaseScreen.loadText(BaseScreen.itemData[id << 3]));
			int stat = getStatValue(id);
			BaseScreen.cursor.subLabels[i] = Viewport.encode(new StringBuffer().append(stat).append(BaseScreen.loadLabel(253)).toString());
		}

		BaseScreen.cursor.refresh(true, false);
	}
	
}
