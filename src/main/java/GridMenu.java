/*
 * Lays out a grid of text cells inside a rectangle, draws it with boxes, icons, a blinking or
 * solid cursor, scroll arrows and an optional scrollbar, and turns key and pointer input into
 * selection moves and a chosen index. Callers set the rectangle and cells, and layoutItems then
 * derives margins, row height, visible rows, column width and arrow and scrollbar positions, which
 * paint and pollInput read on every frame. Pointer hits on arrows or cells are written into
 * Screen's key masks by holdKeys, so the key branches of pollInput handle touch and keys alike,
 * and those bits are cleared again before pollInput returns. scrollOffset counts rows while
 * selectedIndex counts cells in row-major order, and clampScroll keeps the selected row on screen.
 */
import javax.microedition.lcdui.Graphics;

// Renders, lays out, scrolls, and handles input
final class GridMenu
{
  int originX, originY, width, height;
  /**
   * selectable only changes painting: a plain selectable cell has its label centred. atTop and
   * atBottom are set by pollInput when a move hits an edge, and scrollingUp and scrollingDown when
   * an arrow is held on the first or last row.
   */
  boolean bordered, titled, selectable = true, focused, visible, atTop, atBottom, scrollingUp, scrollingDown;
  /**
   * Set by canScrollbar (paged and more rows than fit) and cleared by layoutItems when the track
   * between the arrows is shorter than one arrow square.
   */
  private boolean scrollbarActive = false;
  /**
   * Cell index under the pointer during the current poll, -1 otherwise; paint draws it pressed and
   * with the solid cursor in touch mode.
   */
  private int pressedCell = -1;
  /**
   * paged turns left and right into page jumps of visibleRows cells and is the only way
   * canScrollbar turns on the scrollbar.
   */
  boolean upArrowEnabled, downArrowEnabled, highlightEnabled, paged;
  /**
   * One text per cell in row-major order; cells.length / columns is the row count, so a partial
   * last row is left out of all scroll arithmetic.
   */
  short[][] cells;
  /**
   * secondaryTexts runs parallel to cells and is drawn right-aligned in each cell; rowLabels holds
   * one text per row, drawn at textStartX in the extraLeft margin.
   */
  short[][] secondaryTexts, rowLabels;
  /**
   * -1 means no header; any other id is loaded and wrapped to width - 10 to size the header.
   */
  int headerTextId;
  /**
   * baseRowHeight plus 14 pixels for each line that Screen.fitWidth reports for the header text.
   */
  private int headerHeight;
  private int baseRowHeight;
  /**
   * Both run parallel to cells: iconIds uses -1 for a cell without an icon, and cellColors sets
   * the drawing colour before each cell.
   */
  int[] iconIds, cellColors;
  /**
   * Column boundaries as x offsets from contentLeft, columns + 1 entries with stop 0 at 0; null
   * means equal columnWidth slices, and every setter that changes geometry resets it to null.
   */
  private int[] columnStops;
  /**
   * The left margin before extraLeft is added, where row labels start.
   */
  private int textStartX;
  /**
   * Margins from the origin; layoutItems widens contentRight or contentTop to make room for the
   * arrows and adds leftover width to contentLeft.
   */
  int contentLeft, contentRight, contentTop, extraLeft;
  int visibleRows, columns, rowHeight, columnWidth;
  private int cellPadding;
  /**
   * columnGap widens the gap between columns in computeColumnStops. highlightIndex is a cell drawn
   * boxed, pressed and with a blinking cursor; -1 means none.
   */
  int columnGap, selectedIndex, highlightIndex;
  /**
   * Both are recomputed on every pollInput that has cells, comparing against the values at its
   * start.
   */
  boolean selectionChanged, scrolled;
  /**
   * Index of the first visible row, not of a cell.
   */
  int scrollOffset;
  // the lower edge (originY + height) as last laid out: what is drawn under the menu starts there
  int bottom;
  /**
   * Half of the horizontal centring shift applied by alignContent; paint and hitColumn subtract it
   * from cell x positions.
   */
  private int centerOffset;
  /**
   * Static, so the 300 ms hold-to-scroll delay is shared by every menu.
   */
  private static long lastScrollTime;
  
  boolean locked = false;
  boolean touchMode = false;
  boolean fixedWidth = false;
  
  /**
   * Both arrows share upArrowX; arrowSize is the square size used for hit tests.
   */
  private int upArrowX, upArrowY, downArrowY, arrowSize;
  private int scrollbarX, scrollbarY, scrollbarWidth, scrollbarHeight;
  
  /**
   * Bits injected by holdKeys in the current poll, cleared at the end of pollInput.
   */
  private long pendingKeys;
  /**
   * Vertical inset of the arrow icon inside its square: (37 - 25) / 2 = 6 on portrait screens at
   * most 300 high, otherwise (40 - 25) / 2 = 7, computed once from the screen size when the class
   * loads.
   */
  private static int arrowInset = (((Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40) - 25) / 2);
  /**
   * Counts polls with pointer input and is reset in phase 0; a held arrow repeats its step when
   * the counter is a multiple of 10.
   */
  private static int tickCounter;
  
  boolean keepAnchor = true;
  /**
   * Cell the current pointer gesture started on, or -1; when keepAnchor is false a release
   * confirms only if it lands on this cell.
   */
  int anchorIndex = -1;
  
  /**
   * -2 while the up arrow is held, -3 for the down arrow, -1 otherwise; paintArrow shows the
   * pressed frame for it.
   */
  byte arrowPressed;
  
  /**
   * Blocks up and down moves and makes canScrollUp and canScrollDown report false, which hides
   * both arrows.
   */
  boolean disabled = false;
  
  GridMenu()
  {
    highlightEnabled = true;
    paged = false;
    columnStops = null;
    headerTextId = -1;
    // Header height starts from this 14-pixel line in layoutItems.
    baseRowHeight = 14;
  }
  
  /**
   * Moves and resizes with x fixed at 0 without laying out again; clearing columnStops makes the
   * cells fall back to equal column widths until computeColumnStops runs.
   */
  final void setArea(int y, int w, int h)
  {
    originX = 0;
    originY = y;
    width = w;
    height = h;
    columnStops = null;
  }
  
  /**
   * Installs new cells and resets selection, highlight, arrows and row labels, but sets none of
   * the layout fields; rowHeight, visibleRows and margins keep their old values until layout or
   * setBoundsWithLayout runs.
   */
  final void setContent(int x, int y, int w, int h, boolean border, short[][] items)
  {
    originX = x;
    originY = y;
    width = w;
    height = h;
    bordered = border;
    cells = items;
    rowLabels = null;
    visible = true;
    cellPadding = 5;
    highlightIndex = -1;
    selectedIndex = 0;
    atTop = false;
    atBottom = false;
    upArrowEnabled = false;
    downArrowEnabled = false;
    columnStops = null;
  }
  
  final void setBounds(int x, int y, int w, int h)
  {
    setBoundsWithLayout(x, y, w, h, true);
  }
  
  final void setBoundsWithLayout(int x, int y, int w, int h, boolean centerVertically)
  {
    originX = x;
    originY = y;
    width = w;
    height = h;
    // Zeroing visibleRows makes layoutItems derive it from the new height again; columns and
    // columnWidth are kept.
    visibleRows = 0;
    rowHeight = 0;
    columnStops = null;
    layoutItems(centerVertically);
  }
  
  final void setFocused(boolean value)
  {
    focused = value;
    // When focus leaves, the selected cell becomes the highlight so it stays visible; gaining
    // focus clears the highlight.
    highlightIndex = value ? -1 : selectedIndex;
  }
  
  final void setSelectedIndex(int value)
  {
    // Out-of-range values are ignored, leaving selection and scroll unchanged.
    if (cells != null && value >= 0 && value < cells.length)
    {
      selectedIndex = value;
      clampScroll();
    }
  }
  
  final void layout()
  {
    layoutItems(true);
  }
  
  final void layoutItems(boolean centerVertically)
  {
    // Taken before any margin changes, so it is always the outer lower edge.
    bottom = originY + height;
    short[] headerText;
    if (headerTextId == -1)
    {
      headerHeight = 0;
    }
    else
    {
      headerText = Screen.loadTextData(headerTextId);
      headerHeight = baseRowHeight + (14 * Screen.fitWidth(headerText, width - 10));
    }
    // Padding is 18 pixels whenever there are boxes or icons, leaving room left of the text for
    // the cursor or icon.
    cellPadding = 0;
    if ((!bordered) && (!titled))
    {
      contentLeft = 0;
      contentRight = 0;
      contentTop = 0;
    }
    else
    {
      contentLeft = 5;
      contentRight = 5;
      // On a 480 by 360 screen the menu held in BattleMenu.battleItems gets a 10-pixel top margin
      // when its up arrow is enabled.
      if ((Screen.screenHeight == 360) && (Screen.screenWidth == 480) && (upArrowEnabled) && (this == BattleMenu.battleItems)) {
        contentTop = 10;
      } else {
        contentTop = 5;
      }
    }
    textStartX = contentLeft;
    // Row labels are the only thing extraLeft makes room for, so without them the margin is
    // dropped.
    if (rowLabels == null) {
      extraLeft = 0;
    }
    contentLeft += extraLeft;
    if ((highlightEnabled) || (iconIds != null)) {
      cellPadding = 18;
    }
    // With boxes a row is one arrow square high: 37 on portrait screens at most 300 high,
    // otherwise 40; the same expression sizes arrows, scrollbar and minimum column width
    // throughout.
    rowHeight = (!highlightEnabled) ? 14 : (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40);
    if (visibleRows == 0) {
      // Example: height 200, no header, contentTop 5 and rowHeight 40 give (200 - 0 - 10) / 40 = 4
      // rows.
      visibleRows = ((height - headerHeight - 2 * contentTop) / rowHeight);
    }
    if (columns == 0)
    {
      // With neither columns nor columnWidth set, the grid is one column spanning the whole
      // content width.
      if (columnWidth == 0) {
        columnWidth = (width - contentLeft - contentRight);
      }
      columns = ((width - contentLeft - contentRight) / columnWidth);
    }
    else
    {
      columnWidth = ((width - contentLeft - contentRight) / columns);
    }
    // The remainder of the integer division moves the grid right: 190 pixels in 3 columns gives
    // columnWidth 63 and adds 1 to contentLeft.
    contentLeft += (width - contentLeft - contentRight) % columnWidth;
    if (cells != null) {
      // Never shows more rows than there are full rows of cells.
      visibleRows = (cells.length / columns <= visibleRows ? cells.length / columns : visibleRows);
    }
    if (highlightEnabled)
    {
      if (visibleRows < rowCount())
      {
        // Portrait without scrollbar: the arrows sit centred above and below the rows, taking two
        // arrow squares from the height. Example: height 300, size 37, contentTop 5, no header
        // gives (300 - 10 - 74) / 37 = 5 rows. canScrollbar here also updates scrollbarActive.
        if ((Screen.screenHeight > Screen.screenWidth) && (!canScrollbar()) && (!fixedWidth))
        {
          visibleRows = ((height - headerHeight - 2 * contentTop - 2 * (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40)) / rowHeight);
          
          upArrowX = (originX + width / 2 - (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40) / 2);
          arrowSize = (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40);
          upArrowY = (originY + contentTop + headerHeight);
          downArrowY = (originY + height - (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40));
          if ((bordered) || (titled))
          {
            downArrowY -= 5;
            
            contentTop += (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40);
          }
          else
          {
            contentTop += (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40);
          }
        }
        else
        {
          // Otherwise the arrows form a column at the right edge; contentRight grows by size + 5
          // and each column gives up its share, e.g. 45 / 2 = 22 pixels with two columns.
          upArrowX = (originX + width - 5 - (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40));
          arrowSize = (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40);
          upArrowY = (originY + contentTop + headerHeight);
          downArrowY = (originY + height - (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40));
          if ((bordered) || (titled)) {
            downArrowY -= 5;
          }
          contentRight += (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40) + 5;
          columnWidth -= ((Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40) + 5) / columns;
        }
      }
      else if ((upArrowEnabled) || (downArrowEnabled))
      {
        // All rows fit but arrows were requested; in portrait each requested arrow drops one row
        // if the rows plus one arrow square exceed height - 10.
        if (Screen.screenHeight > Screen.screenWidth)
        {
          upArrowX = (originX + width / 2 - (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40) / 2);
          arrowSize = (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40);
          if (upArrowEnabled)
          {
            if (visibleRows * rowHeight + (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40) > height - 10) {
              visibleRows -= 1;
            }
            upArrowY = (originY + contentTop + headerHeight);
            contentTop += (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40);
          }
          if (downArrowEnabled)
          {
            if (visibleRows * rowHeight + (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40) > height - 10) {
              visibleRows -= 1;
            }
            downArrowY = (originY + height - (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40));
            if ((bordered) || (titled)) {
              downArrowY -= 5;
            }
          }
        }
        else
        {
          upArrowX = (originX + width - 5 - (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40));
          arrowSize = (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40);
          contentRight += (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40) + 5;
          columnWidth -= ((Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40) + 5) / columns;
          if (upArrowEnabled) {
            upArrowY = (originY + contentTop + headerHeight);
          }
          if (downArrowEnabled)
          {
            downArrowY = (originY + height - (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40));
            if ((bordered) || (titled)) {
              downArrowY -= 5;
            }
          }
        }
      }
      if (canScrollbar())
      {
        // The track sits at the right edge from just below the up-arrow square to the top of the
        // down arrow.
        scrollbarX = (originX + width - (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40) - 5);
        scrollbarWidth = (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40);
        scrollbarY = (upArrowY + (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40));
        scrollbarHeight = (downArrowY - scrollbarY);
        if (scrollbarHeight < (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40)) {
          scrollbarActive = false;
        }
      }
    }
    // Run after visibleRows is final so the scroll range matches the new layout.
    clampScroll();
    if ((centerVertically) && 
      (visibleRows == 1)) {
      // A single row replaces contentTop to centre it vertically, e.g. height 100, no header,
      // rowHeight 40 gives 50 - 20 = 30; this overrides any arrow offset added above.
      contentTop = ((height - headerHeight) / 2 - rowHeight / 2);
    }
  }
  
  final void computeColumnStops()
  {
    // One column keeps columnStops as it is, so paint uses columnWidth.
    if (columns <= 1) {
      return;
    }
    if ((columnStops == null) || (columnStops.length != columns + 1)) {
      columnStops = new int[columns + 1];
    }
    if (secondaryTexts != null)
    {
      // With secondary texts, columns get equal widths and 8-pixel gaps (columns - 1 << 3) plus
      // columnGap. Example: 200 pixels, 2 columns, no gap: inner 192, cellWidth 96, stops 0, 104,
      // 208.
      int availableWidth = width - contentLeft - contentRight;
      int innerWidth = availableWidth - (columns - 1 << 3);
      if (columnGap > 0) {
        innerWidth -= (columns - 1) * columnGap;
      }
      int cellWidth = innerWidth / columns;
      
      columnStops[0] = 0;
      for (int i = 1; i < columns; i++)
      {
        columnStops[i] = (columnStops[(i - 1)] + cellWidth + 8);
        if (columnGap > 0) {
          columnStops[i] += columnGap;
        }
      }
      columnStops[columns] = (availableWidth + 8);
      if (columnGap > 0) {
        columnStops[columns] += columnGap;
      }
      return;
    }
    // Otherwise each column is as wide as its widest label plus padding, at least one arrow
    // square, and the spare width is shared out equally.
    int[] spanWidths = new int[columns];
    for (int column = columns - 1; column >= 0; column--) {
      spanWidths[column] = 0;
    }
    for (int index = cells.length - 1; index >= 0; index--)
    {
      int column = index % columns;
      int availableWidth = Screen.measureWidth(cells[index]) + cellPadding;
      if (availableWidth < (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40)) {
        availableWidth = Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40;
      }
      if (availableWidth > spanWidths[column]) {
        spanWidths[column] = availableWidth;
      }
    }
    int totalWidth = 0;
    for (int column = 0; column < columns; column++) {
      totalWidth += spanWidths[column];
    }
    int columnCount = columns;
    // Spare width is divided evenly and can be negative, which shrinks every column when labels
    // are too wide.
    int growth = (width - contentLeft - contentRight - totalWidth) / columnCount;
    for (int column = 0; column < columnCount; column++) {
      spanWidths[column] += growth;
    }
    // Each stop is the division remainder plus the widths of the columns before it. Example:
    // widest 60 and 80 in 200 pixels: growth 30, widths 90 and 110, stops 0, 90, 200.
    for (int stop = columns; stop >= 1; stop--)
    {
      columnStops[stop] = 0;
      columnStops[stop] = ((width - contentLeft - contentRight - totalWidth) % columnCount);
      for (int column = 0; column < stop; column++) {
        columnStops[stop] += spanWidths[column];
      }
    }
    columnStops[0] = 0;
  }
  
  final void alignContent(boolean useVertical, boolean useHorizontal)
  {
    // Horizontal centring applies to single-column menus only: the widest label (plus padding when
    // boxed) is centred. Example: 190 available and width 118 give offset 36, so contentLeft grows
    // by 36, columnWidth shrinks by 36 and centerOffset becomes 18.
    if (useHorizontal)
    {
      centerOffset = 0;
      if ((columns == 1) && (cells != null))
      {
        int availableWidth = width - contentLeft - contentRight;
        int contentWidth = 0;
        for (int index = 0; index < cells.length; index++)
        {
          int spriteWidth = Screen.measureWidth(cells[index]);
          if (spriteWidth > contentWidth) {
            contentWidth = spriteWidth;
          }
        }
        if (highlightEnabled) {
          contentWidth += cellPadding;
        }
        centerOffset = (availableWidth - contentWidth) / 2;
        contentLeft += centerOffset;
        columnWidth -= centerOffset;
        centerOffset /= 2;
      }
    }
    if (useVertical)
    {
      // Vertical centring adds to contentTop, so calling it again without a new layout shifts the
      // rows again.
      int availableHeight;
      if ((upArrowEnabled) && (downArrowEnabled) && (visibleRows == rowCount()) && (!scrollbarActive) && (Screen.screenHeight > Screen.screenWidth) && (!fixedWidth))
      {
        // The expression picks the arrow size (37 or 40), so when both arrows are on and all rows
        // fit in portrait, two arrow squares are left out of the space to centre in.
        availableHeight = height - 2 * contentTop - headerHeight - 2 * (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) >= 25 ? Screen.screenHeight <= 300 ? 37 : 40 : 25 : 40);
      }
      else
      {
        if (((upArrowEnabled) || (downArrowEnabled)) && (visibleRows == rowCount()) && (!scrollbarActive) && (Screen.screenHeight > Screen.screenWidth) && (!fixedWidth))
        {
          availableHeight = height - 2 * contentTop - headerHeight - (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) >= 25 ? Screen.screenHeight <= 300 ? 37 : 40 : 25 : 40);
        }
        else {
          availableHeight = height - 2 * contentTop - headerHeight;
        }
      }
      int contentHeight = visibleRows * rowHeight;
      // When all rows fit, the rows are moved below the up-arrow square before centring.
      if ((upArrowEnabled) && (visibleRows == rowCount())) {
        contentTop += (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) >= 25 ? Screen.screenHeight <= 300 ? 37 : 40 : 25 : 40);
      }
      contentTop += (availableHeight - contentHeight) / 2;
    }
  }
  
  final void clampScroll()
  {
    if (cells != null)
    {
      // First caps scrollOffset at the last full page, then moves it just enough to show the
      // selected row. Example: 10 cells, 1 column, 4 visible rows, selection 7 and offset 0 give
      // offset 7 - 3 = 4.
      if (scrollOffset > cells.length / columns - visibleRows) {
        scrollOffset = (cells.length / columns - visibleRows);
      }
    }
    else {
      scrollOffset = 0;
    }
    if (selectedIndex < scrollOffset * columns)
    {
      scrollOffset = (selectedIndex / columns);
      if (scrollOffset < 0) {
        scrollOffset = 0;
      }
    }
    if (selectedIndex >= (scrollOffset + visibleRows) * columns)
    {
      scrollOffset = (selectedIndex / columns - (visibleRows - 1));
      if (scrollOffset < 0) {
        scrollOffset = 0;
      }
    }
  }
  
  final void paint(Graphics graphics)
  {
    if (!visible) {
      return;
    }
    boolean shouldPaintCursor = false;
    if (highlightIndex != -1) {
      // The highlight cursor blinks: visible on two ticks out of every four.
      shouldPaintCursor = Screen.tick % 4 < 2;
    }
    if (bordered) {
      GameScreen3.drawPanel(graphics, originX, originY, width, height);
    }
    Screen.setColor(0);
    if (headerTextId != -1)
    {
      Screen.drawWrapped(graphics, headerTextId, originX + 5, originY + contentTop, width - 10,
          headerHeight, 0, 17);
    }
    if (rowLabels != null)
    {
      int textX = originX + textStartX;
      int textY = originY + contentTop + headerHeight;
      // Labels follow the scroll, indexed by scrollOffset + row.
      for (int row = 0; row < visibleRows; row++) {
        Screen.drawText(graphics, rowLabels[(scrollOffset + row)], 
          textX, 
          textY + row * rowHeight + (rowHeight / 2 + 1), 6);
      }
    }
    int innerLeft = originX + contentLeft + cellPadding;
    if (cells != null)
    {
      // Arrows show only on a boxed menu that is focused or in touch mode and has something to
      // scroll; each is drawn only if it can scroll that way.
      if ((highlightEnabled) && ((focused) || (touchMode)) && ((visibleRows < rowCount()) || (downArrowEnabled) || (upArrowEnabled)))
      {
        if (canScrollUp()) {
          paintArrow(graphics, -2);
        }
        if (canScrollDown()) {
          paintArrow(graphics, -3);
        }
      }
      // Index of the first visible cell, advanced once per drawn cell in row-major order.
      int cellIndex = columns * scrollOffset;
      // This local shadows the field and is true when the menu is not locked; the cursor and
      // pressed tests below use it.
      boolean locked = !this.locked;
      for (int row = 0; row < visibleRows; row++)
      {
        int rowY = originY + contentTop + headerHeight + row * rowHeight;
        for (int column = 0; column < columns; column++)
        {
          int leftX = column * columnWidth;
          int rightX = (column + 1) * columnWidth;
          // Computed column stops take over from the equal slices when present.
          if (columnStops != null)
          {
            leftX = columnStops[column];
            rightX = columnStops[(column + 1)];
          }
          // The box is inset 2 pixels on each side and starts at the padding, so it covers the
          // icon or cursor gap as well as the text.
          int drawX = innerLeft + leftX - cellPadding - centerOffset + 2;
          int drawY = rowY + 2;
          int drawWidth = rightX - leftX - 4;
          int drawHeight = rowHeight - 4;
          if (cellColors != null) {
            Screen.setColor(cellColors[cellIndex]);
          }
          // When focused or in touch mode every cell gets a box; otherwise only the highlighted
          // cell. The box is drawn pressed for the touched cell, for the selected cell when it is
          // also pressed, and for the highlight.
          if ((highlightEnabled) && ((focused) || (cellIndex == highlightIndex) || (touchMode))) {
            GameScreen3.drawBox(graphics, drawX, drawY, drawWidth, drawHeight, 
              ((touchMode) && (cellIndex == pressedCell)) || ((locked) && (focused) && (cellIndex == selectedIndex) && (cellIndex == pressedCell)) || (cellIndex == highlightIndex));
          }
          int textY = drawY + drawHeight / 2 + 1;
          int labelX = innerLeft + leftX;
          // Only plain selectable cells with no secondary text or icon are centred; other labels
          // start after the padding.
          if ((secondaryTexts == null) && (iconIds == null) && (cells[cellIndex] != null) && (selectable)) {
            labelX = drawX + drawWidth / 2 - Screen.measureWidth(cells[cellIndex]) / 2;
          }
          if (cells[cellIndex] != null) {
            Screen.drawText(graphics, cells[cellIndex], labelX, textY, 6);
          }
          if ((secondaryTexts != null) && (secondaryTexts[cellIndex] != null))
          {
            // The secondary text's right edge is the cell's right boundary, minus columnGap and 5
            // pixels.
            int iconX = originX + contentLeft + rightX;
            if (columnGap > 0) {
              iconX -= columnGap;
            }
            Screen.drawText(graphics, secondaryTexts[cellIndex], 
              iconX - 5, textY, 10);
          }
          if ((iconIds != null) && (iconIds[cellIndex] != -1))
          {
            int iconWidth = GameScreen3.itemIcons.frameWidth(iconIds[cellIndex]);
            int iconHeight = GameScreen3.itemIcons.frameHeight(iconIds[cellIndex]);
            // The icon is right-aligned to end 1 pixel left of where text starts and is centred on
            // the text line.
            GameScreen3.itemIcons.draw(graphics, iconIds[cellIndex], 
              innerLeft + leftX - iconWidth - 1, 
              textY - (iconHeight + 1) / 2 - 1);
          }
          if (shouldPaintCursor)
          {
            // The blinking cursor sits at the highlighted cell, 18 pixels left of the label (or at
            // the box edge for an empty cell), offset 2 right and 2 up from the solid cursor.
            if ((row == highlightIndex / columns - scrollOffset) && 
              (column == highlightIndex % columns))
            {
              int cursorY = textY - 8;
              int cursorX = labelX - 18;
              if (cells[cellIndex] == null) {
                cursorX = drawX;
              }
              GameScreen3.cursorIcons.draw(graphics, 6, cursorX + 2, cursorY - 2);
            }
          }
          // The solid cursor marks the selection when focused and not locked, or the pressed cell
          // in touch mode; both cursors use frame 6 of cursorIcons.
          if (((focused) && (locked) && (row == selectedIndex / columns - scrollOffset) && (column == selectedIndex % columns)) || 
            ((touchMode) && (pressedCell == (scrollOffset + row) * columns + column)))
          {
            int cursorY = textY - 8;
            int cursorX = labelX - 17;
            if (cells[cellIndex] == null) {
              cursorX = drawX;
            }
            GameScreen3.cursorIcons.draw(graphics, 6, cursorX, cursorY);
          }
          cellIndex++;
        }
      }
      Screen.setColor(0);
    }
    if ((scrollbarActive) && (focused))
    {
      GameScreen3.drawBox(graphics, scrollbarX, scrollbarY, scrollbarWidth, scrollbarHeight, true);
      
      // The handle is half an arrow square high (18 or 20 in portrait, 20 in landscape) and is
      // placed with 10-bit fixed point. Example: track 200, handle 20, 10 rows, 4 visible: (180 <<
      // 10) / 6 = 30720, so offset 3 puts the handle centre 10 + 90 pixels down.
      int scaledTrackHeight = (scrollbarHeight - (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) / 2 : 20) << 10) / (rowCount() - visibleRows);
      int scrollbarHandleY = scrollbarY + (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) / 2 : 20) / 2 + (scrollOffset * scaledTrackHeight >> 10);
      GameScreen3.drawBox(graphics, scrollbarX, 
        scrollbarHandleY - (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) / 2 : 20) / 2, 
        scrollbarWidth, 
        Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) / 2 : 20, false);
    }
  }
  
  // direction -2 is the up arrow, -3 the down arrow
  private void paintArrow(Graphics graphics, int direction)
  {
    int arrowX = 0;
    int arrowY = 0;
    if (direction == -2)
    {
      // Both arrows are centred on the same column; the up icon is inset from the top of its
      // square and the down icon from the bottom.
      arrowX = upArrowX + (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40) / 2;
      arrowY = upArrowY + arrowInset;
    }
    else if (direction == -3)
    {
      arrowX = upArrowX + (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40) / 2;
      arrowY = downArrowY + (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40) - arrowInset;
    }
    int arrowFrame = 0;
    // Frames 0 and 1 are the idle up and down arrows, 4 and 5 the pressed ones.
    if (direction == -2)
    {
      if (arrowPressed == direction) {
        arrowFrame = 4;
      } else {
        arrowFrame = 0;
      }
    }
    else if (direction == -3)
    {
      if (arrowPressed == direction) {
        arrowFrame = 5;
      } else {
        arrowFrame = 1;
      }
    }
    GameScreen3.cursorIcons.draw(graphics, arrowFrame, arrowX, arrowY);
  }
  
  final int pollInput()
  {
    // Without cells the poll returns -1 at once and changes no state.
    if (cells == null) {
      return -1;
    }
    int previousSelection = selectedIndex;
    int previousScroll = scrollOffset;
    scrolled = false;
    if (Screen.phase == 0) {
      tickCounter = 0;
    }
    int pressedRow = -1;
    int pressedColumn = -1;
    pressedCell = -1;
    // Only phases 1, 2 and 3 process the pointer; any other phase releases the arrow.
    if ((Screen.phase != 3) && (Screen.phase != 1) && (Screen.phase != 2))
    {
      arrowPressed = -1;
    }
    else
    {
      // The anchor is set on the first poll of a gesture, and on every poll in touch mode.
      if ((anchorIndex == -1) || (touchMode)) {
        anchorIndex = selectedIndex;
      }
      pressedRow = hitRow(Screen.pointerX, Screen.pointerY);
      pressedColumn = hitColumn(Screen.pointerX, Screen.pointerY);
      switch (pressedRow)
      {
      case -3: 
        // A held down arrow injects the same mask pair the downward branch tests, on the first
        // poll and then every tenth poll, so holding it repeats the step.
        if ((pressedColumn != -1) && ((arrowPressed != pressedRow) || (tickCounter % 10 == 0)) && 
          (canScrollDown()))
        {
          holdKeys(262400L, 262160L);
          
          arrowPressed = -3;
        }
        break;
      case -2: 
        if ((pressedColumn != -1) && ((arrowPressed != pressedRow) || (tickCounter % 10 == 0)) && 
          (canScrollUp()))
        {
          holdKeys(131076L, 131136L);
          
          arrowPressed = -2;
        }
        break;
      default: 
        arrowPressed = -1;
        if ((pressedRow != -1) && (pressedColumn != -1))
        {
          // A cell hit selects that cell and marks it pressed. In phase 3 the confirm mask tested
          // below is injected: always with keepAnchor, otherwise only when the gesture began on
          // this cell, after which the anchor is cleared.
          setSelectedIndex(pressedRow * columns + pressedColumn);
          pressedCell = (pressedRow * columns + pressedColumn);
          if (Screen.phase == 3)
          {
            if (keepAnchor)
            {
              holdKeys(20512L, 20512L);
              break;
            }
            if ((anchorIndex == selectedIndex) && (pressedRow == selectedIndex / columns) && (pressedColumn == selectedIndex % columns)) {
              holdKeys(20512L, 20512L);
            }
            anchorIndex = -1;
          }
        }
        break;
      }
      if ((scrollbarActive) && 
        (Screen.pointerX >= scrollbarX) && (Screen.pointerX <= scrollbarX + scrollbarWidth) && 
        (Screen.pointerY >= scrollbarY) && (Screen.pointerY <= scrollbarY + scrollbarHeight))
      {
        // Dragging on the track inverts paint's mapping after clamping the pointer to the handle's
        // travel; with the numbers above, a pointer 100 pixels down gives (90 << 10) / 30720 = row
        // 3.
        int scaledTrackHeight = (scrollbarHeight - (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) / 2 : 20) << 10) / (rowCount() - visibleRows);
        int pointerY = Screen.pointerY;
        if (pointerY < scrollbarY + (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) / 2 : 20) / 2) {
          pointerY = scrollbarY + (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) / 2 : 20) / 2;
        }
        if (pointerY > scrollbarY + scrollbarHeight - (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) / 2 : 20) / 2) {
          pointerY = scrollbarY + scrollbarHeight - (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) / 2 : 20) / 2;
        }
        scrollOffset = (pointerY - (scrollbarY + (Screen.screenWidth < Screen.screenHeight ? (Screen.screenHeight <= 300 ? 37 : 40) / 2 : 20) / 2) << 10) / scaledTrackHeight;
        if (scrollOffset + visibleRows > rowCount()) {
          scrollOffset = (rowCount() - visibleRows);
        }
        if (scrollOffset < 0) {
          scrollOffset = 0;
        }
      }
      tickCounter += 1;
    }
    atTop = false;
    atBottom = false;
    scrollingUp = false;
    scrollingDown = false;
    // A held arrow in phase 3 flags scrolling past the first or last row once 300 ms have passed
    // since the last step.
    if ((Screen.phase == 3) && 
      (arrowPressed == -2) && (selectedIndex < columns) && 
      (System.currentTimeMillis() - lastScrollTime >= 300L)) {
      scrollingUp = true;
    }
    if ((Screen.phase == 3) && 
      (arrowPressed == -3) && (selectedIndex >= cells.length - columns) && 
      (System.currentTimeMillis() - lastScrollTime >= 300L)) {
      scrollingDown = true;
    }
    // In touch mode an up press only scrolls the view, and only while an arrow is held; otherwise
    // the selection moves one row up, atTop is set when already on the top row, and the anchor
    // follows the selection.
    if (((Screen.isPressed(131076L, 131136L)) || (Screen.keyPressed(131076L, 131136L))) && (!locked) && (!disabled))
    {
      if (touchMode)
      {
        if (arrowPressed != -1)
        {
          scrollOffset -= 1;
          if (scrollOffset < 0)
          {
            scrollOffset = 0;
            atTop = true;
          }
        }
      }
      else
      {
        if (selectedIndex >= columns)
        {
          selectedIndex -= columns;
          lastScrollTime = System.currentTimeMillis();
        }
        else
        {
          atTop = true;
        }
        clampScroll();
        anchorIndex = selectedIndex;
      }
    }
    // Mirrors the upward case; the view stops at rowCount - visibleRows and the selection at the
    // last full row.
    if (((Screen.isPressed(262400L, 262160L)) || (Screen.keyPressed(262400L, 262160L))) && (!locked) && (!disabled))
    {
      if (touchMode)
      {
        if (arrowPressed != -1)
        {
          scrollOffset += 1;
          if (scrollOffset + visibleRows > rowCount())
          {
            scrollOffset = (rowCount() - visibleRows);
            atBottom = true;
          }
        }
      }
      else
      {
        if (selectedIndex < cells.length - columns)
        {
          selectedIndex += columns;
          lastScrollTime = System.currentTimeMillis();
        }
        else
        {
          atBottom = true;
        }
        clampScroll();
        anchorIndex = selectedIndex;
      }
    }
    if (
      (Screen.isPressed(32784L, 32772L)) && ((columns > 1) || (paged)) && (!locked) && (!touchMode)) {
      // Paged mode jumps back by visibleRows cells and rows, clamping to the first cell and row;
      // otherwise the selection moves one cell left but not past its row start.
      if (paged)
      {
        if (selectedIndex >= visibleRows)
        {
          selectedIndex -= visibleRows;
          scrollOffset -= visibleRows;
          if (scrollOffset < 0) {
            scrollOffset = 0;
          }
        }
        else
        {
          selectedIndex = 0;
          scrollOffset = 0;
        }
      }
      else
      {
        int rowStart = selectedIndex / columns * columns;
        selectedIndex -= 1;
        if (selectedIndex < rowStart) {
          selectedIndex = rowStart;
        }
      }
    }
    if (
      (Screen.isPressed(65600L, 65792L)) && ((columns > 1) || (paged)) && (!locked) && (!touchMode)) {
      if (paged)
      {
        // Paged forward jump: with 10 cells and 4 visible, selection 7 is not below 6, so it goes
        // to the last cell 9 with scroll 6.
        if (selectedIndex < cells.length - visibleRows)
        {
          selectedIndex += visibleRows;
          scrollOffset += visibleRows;
          if (scrollOffset > cells.length - visibleRows) {
            scrollOffset = (cells.length - visibleRows);
          }
        }
        else
        {
          selectedIndex = (cells.length - 1);
          scrollOffset = (cells.length - visibleRows);
        }
      }
      else
      {
        // Non-paged right move stops at the last cell of the current row.
        int rowEnd = (selectedIndex / columns + 1) * columns - 1;
        selectedIndex += 1;
        if (selectedIndex > rowEnd) {
          selectedIndex = rowEnd;
        }
      }
    }
    // Taken before the confirm and back checks, which do not move anything.
    scrolled = (scrollOffset != previousScroll);
    selectionChanged = (selectedIndex != previousSelection);
    int result = -1;
    if (Screen.keyPressed(20512L, 20512L))
    {
      // The confirm keys return the selection when the menu is not locked and not in touch mode,
      // or when the pointer is on a cell in this poll; pressedCell is cleared so the cell is not
      // drawn pressed.
      if (((!locked) && (!touchMode)) || ((pressedRow != -1) && (pressedColumn != -1))) {
        result = selectedIndex;
      }
      pressedCell = -1;
    }
    // -2 wins over a selection result when both masks are seen in the same poll.
    if ((Screen.keyPressed(8192L, 8192L)) && (!locked)) {
      result = -2;
    }
    // Release the keys simulated by holdKeys during this poll
    if (pendingKeys != 0L)
    {
      // 0xFFFFFFFF is the int -1, widened to a long of all ones, so the XOR is a bitwise NOT and
      // each AND clears just the injected bits.
      Screen.keyHeld &= (pendingKeys ^ 0xFFFFFFFF);
      Screen.keyPressed &= (pendingKeys ^ 0xFFFFFFFF);
      Screen.keyReleased &= (pendingKeys ^ 0xFFFFFFFF);
      pendingKeys = 0L;
    }
    return result;
  }
  
  private int rowCount()
  {
    if (cells == null) {
      return 0;
    }
    // Counts full rows only: 10 cells in 3 columns give 3.
    return cells.length / columns;
  }
  
  // Simulates a key press from a pointer action; undone at the end of pollInput
  private void holdKeys(long keys, long altKeys)
  {
    // Writing the bits into the pressed, held and released masks at once lets any of Screen's key
    // tests in this poll see the press.
    pendingKeys = Screen.keyMask(keys, altKeys);
    
    Screen.keyPressed |= pendingKeys;
    Screen.keyHeld |= pendingKeys;
    Screen.keyReleased |= pendingKeys;
  }
  
  final void reset()
  {
    setSelectedIndex(0);
    // With keepAnchor set, the anchor survives a reset.
    if (!keepAnchor) {
      anchorIndex = -1;
    }
  }
  
  private boolean canScrollUp()
  {
    if (disabled) {
      return false;
    }
    // An enabled up arrow counts as scrollable even at offset 0.
    if ((upArrowEnabled) || (scrollOffset > 0)) {
      return true;
    }
    return false;
  }
  
  private boolean canScrollDown()
  {
    if (disabled) {
      return false;
    }
    // The down test compares the first cell after the visible rows against the cell count.
    if ((downArrowEnabled) || ((scrollOffset + visibleRows) * columns < cells.length)) {
      return true;
    }
    return false;
  }
  
  // Returns -2 for the up arrow, -3 for the down arrow, the row under the pointer, or -1
  private int hitRow(int pointerX, int pointerY)
  {
    int firstRowY = originY + contentTop + headerHeight;
    int displayedHeight = visibleRows * rowHeight;
    int row = -1;
    // An arrow hit needs the pointer inside the arrow square, strictly below its top edge, and
    // either hidden rows or that arrow enabled.
    if (((visibleRows < rowCount()) || (upArrowEnabled)) && 
      (pointerX >= upArrowX) && (pointerX <= upArrowX + arrowSize) && (pointerY > upArrowY) && 
      (pointerY <= upArrowY + (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40))) {
      return -2;
    }
    if (((visibleRows < rowCount()) || (downArrowEnabled)) && 
      (pointerX >= upArrowX) && (pointerX <= upArrowX + arrowSize) && (pointerY > downArrowY) && 
      (pointerY <= downArrowY + (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40))) {
      return -3;
    }
    // A 2-pixel strip at the top and bottom of each row returns -1, matching the inset boxes. The
    // row is absolute: 85 pixels down with rowHeight 40 and offset 2 gives 85 % 40 = 5, so row 4.
    if ((pointerY >= firstRowY) && (pointerY <= firstRowY + displayedHeight) && 
      ((pointerY - firstRowY) % rowHeight >= 2) && ((pointerY - firstRowY) % rowHeight < rowHeight - 2)) {
      row = (pointerY - firstRowY) / rowHeight + scrollOffset;
    }
    return row;
  }
  
  // Returns 0 over a scroll arrow, the column under the pointer, or -1
  private int hitColumn(int pointerX, int pointerY)
  {
    int totalWidth = columns * columnWidth;
    int firstColumnX = originX + contentLeft - centerOffset;
    int column = -1;
    if (((canScrollUp()) || (canScrollDown())) && 
      (pointerX >= upArrowX) && (pointerX <= upArrowX + arrowSize) && (((pointerY >= upArrowY) && 
      (pointerY <= upArrowY + (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40))) || ((pointerY >= downArrowY) && 
      (pointerY <= downArrowY + (Screen.screenWidth < Screen.screenHeight ? Screen.screenHeight <= 300 ? 37 : 40 : 40))))) {
      // Over either arrow this returns 0 so that pollInput's column check passes for arrow
      // presses.
      return 0;
    }
    if ((pointerX > firstColumnX) && (pointerX < firstColumnX + totalWidth))
    {
      if (columnStops != null)
      {
        int xOffset = pointerX - (originX + contentLeft);
        for (int index = 0; index < columns; index++) {
          // Both boundary tests are strict, so a pointer exactly on a stop is in no column.
          if ((xOffset > columnStops[index]) && (xOffset < columnStops[(index + 1)]))
          {
            column = index;
            break;
          }
        }
      }
      else
      {
        column = (pointerX - firstColumnX) / columnWidth;
      }
    }
    return column;
  }
  
  private boolean canScrollbar()
  {
    // Also stores the result, so every layout pass that calls this switches the scrollbar on or
    // off again.
    scrollbarActive = ((paged) && (visibleRows < rowCount()));
    return scrollbarActive;
  }
  
  final boolean containsPoint()
  {
    // Phase 0 never counts as inside; all four edges are inclusive.
    if ((Screen.phase != 0) && (Screen.pointerX >= originX) && (Screen.pointerX <= originX + width) && 
      (Screen.pointerY >= originY) && (Screen.pointerY <= originY + height)) {
      return true;
    }
    return false;
  }
}
