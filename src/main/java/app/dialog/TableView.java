/*
 * Shows a sheet model as a grid of laid-out cells, scales it to fit the canvas, and lets the user
 * tap, rubber-band select, pick, and drag cells, whole rows or whole columns to rearrange them.
 * onMeasure rebuilds grid from table through Util.loadCells, builds row groups in group mode, and
 * re-binds the selection to the new LayoutCell objects by CellValue identity. onDraw sets scale
 * and origin, which toScreenX/toScreenY and findCellAt read, so touch hit tests use the geometry
 * of the last draw. onTouchEvent drives the selection and drag state, calls computeMoveTarget
 * while a drag moves, and rewrites cell coordinates on release before rebuildTable turns grid back
 * into table and asks for a new layout. splitRowCell, splitColumnCell and applyCellType edit the
 * Sheet directly, whose map keys are row * columnCount + column.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import kr.belvarex.dsanapps.Util;
import kr.belvarex.dsanapps.Util.CellValue;
import kr.belvarex.dsanapps.Util.LayoutCell;
import kr.belvarex.dsanapps.Util.Sheet;
import kr.belvarex.dsanapps.Util.TableLayout;

// 테이블
public class TableView extends View {
    /********************************************************************
	 * 클래스
	 ********************************************************************/
	public interface Listener {
		/**
		 * Called on touch release in pick mode with the hovered cell, which is limited to value
		 * types 0, 4 and 5.
		 */
		public void onCellPicked(Util.LayoutCell cell);
		/**
		 * Called on a release without dragging, when no selection list exists but a single cell is
		 * selected.
		 */
		public void onCellSelected(Util.LayoutCell cell);
        /**
         * Called on a release without dragging whenever the selection list exists, even when it is
         * empty.
         */
        public void onCellsSelected(List<Util.LayoutCell> cells);
		/**
		 * Called on each touch down that follows an earlier selection, with both flags true when
		 * the new press hits no cell; notifyCellChanged passes its caller's flags instead.
		 */
		public void onCellChanged(Util.LayoutCell cell, boolean startMark, boolean endMark);
	}
	
	/**
	 * computeMoveTarget sets ROWS when the selection's bounding box covers every column and COLS
	 * when it covers every row; anything else is CELLS, and the release handler branches on this
	 * value.
	 */
	public enum SelectMode {
		ROWS, COLS, CELLS
	}
	
	/**
	 * Built in onMeasure only in group mode; top and height are in table units, while bounds is in
	 * screen units, is set by onDraw, and is hit-tested on touch down.
	 */
	public static class CellGroup {
		public List<LayoutCell> cells = new LinkedList<>();
        public float top, height;
        public int startRow, rowCount;
        public RectF bounds;
	}
	
	// 테이블 좌표를 매핑한다
	public final int mapCoordinate(Integer[] cols1, Integer[] cols2, int coord) {
		// Finds coord in cols1 and returns the value at the same index in cols2; e.g. cols1
		// {2,4,5}, cols2 {0,2,3} and coord 4 give 2, while coord 3 or arrays of different length
		// return coord unchanged.
		if (cols1.length != cols2.length) {
			return coord;
		}
		for (int n = 0; n < cols1.length; n += 1) {
			if (cols1[n] == coord) {
				return cols2[n];
			}
		}
		return coord;
	}
	
	/********************************************************************
	 * 변수
	 ********************************************************************/
	// 텍스트 스타일
	public Paint paint = new Paint();
	/**
	 * Replaced by 18sp in pixels in the constructor; onDraw scales it for text, and it also sizes
	 * the default measured height, the group strip width, the corner marks and the drop markers.
	 */
	public float textSize = 10.0f;
	
	// 그리기 스타일
	public float contentWidth = 0.0f;   // 컨텐츠 가로 크기
	public float contentHeight = 0.0f;  // 컨텐츠 세로 크기
	/**
	 * Capped at 1 in onDraw, so content can shrink to fit but is never enlarged.
	 */
	public float scale = 1.0f;          // 컨텐츠 배율
	public float originX = 0.0f;        // 그리는 시작 X좌표
	public float originY = 0.0f;        // 그리는 시작 Y좌표
	public float contentRight = 0;      // 그린 컨텐츠의 우측 좌표
	public float contentBottom = 0;     // 그린 컨텐츠의 하단 좌표
	
	// 터치 관련 변수
	public int touchMode = 0;         // 터치 상태
	/**
	 * Set on touch down only when the press lands on an already selected cell or on a group strip;
	 * it makes ACTION_MOVE drag the selection instead of rubber-band selecting. touchMode is 0
	 * when nothing was hit, 1 for a cell and 2 for a group strip.
	 */
	public boolean dragging = false;  // 드래그 상태
	public float downX = 0;           // 터치 시작 X좌표
	public float downY = 0;           // 터치 시작 Y좌표
	public float dragX = 0;           // 드래그 도중 X좌표
	public float dragY = 0;           // 드래그 도중 Y좌표
	
	// 시작위치 & 끝위치 표시 변수
	public CellValue startMark = null;
	/**
	 * Compared by reference with each cell's value in onDraw, so a mark follows the CellValue
	 * object and not a position; markCells sets both marks.
	 */
	public CellValue endMark = null;
	
	// 행, 열 그룹핑 관련 변수
	public boolean groupMode = false;
	/**
	 * Stays null until a measure pass runs in group mode; onDraw draws one strip per group and
	 * touch down tests the strips.
	 */
	public List<CellGroup> rowGroups;
	
	// 테이블 정보
	public Listener listener;
    /**
     * Source model; each measure pass rebuilds grid from it, and rebuildTable writes grid back
     * into it.
     */
    public Sheet table;
	public LayoutCell selected; // 클릭한(이동 중인) 셀
    public LinkedList<LayoutCell> selection; // 드래그로 선택한 셀
    public LinkedList<LayoutCell> movingCells; // 이동할 셀들
    /**
     * rowEdges/colEdges hold the sorted distinct boundary lines of the selection, and the moved
     * arrays hold those of the swap target at the same indices; the release handler passes them to
     * mapCoordinate.
     */
    public Integer[] rowEdges;
    public Integer[] colEdges;
    public Integer[] movedRowEdges;
    public Integer[] movedColEdges;
    public SelectMode selectMode = SelectMode.CELLS; // 선택 모드
    public int dropIndex = -1; // 이동할 행, 열
    /**
     * dropStart and dropEnd form a half-open range of the selected rows or columns; a drop is
     * shown and applied only when dropIndex lies outside [dropStart, dropEnd].
     */
    public int dropStart = -1;              // 선택 범위의 시작
    public int dropEnd = -1;                // 선택 범위의 끝
	/**
	 * Rebuilt from table on every measure pass, so LayoutCell references from before a layout must
	 * be matched again by their value.
	 */
	public TableLayout grid;
	
	public String imageDir;
	
	// 이미지 캐시
	public Map<CellValue, Bitmap> bitmapCache;
	
	// 선택 모드
	public boolean pickMode = false;
    /**
     * In pick mode, the cell under the finger, kept only when it is not the selected cell and its
     * value type is 0, 4 or 5.
     */
    public LayoutCell hovered;
    
	
	// 이미지 파일들을 불러온다
	public Map<String, byte[]> loadImageFiles() {
		// Collects the file bytes for every type-2 cell except those whose text is "@default",
		// keyed by the cell text and read relative to the external storage directory.
		Map<String, byte[]> result = new HashMap<>();
		// Without a grid the result is an empty map.
		if (grid != null) {
			String root = Environment.getExternalStorageDirectory().getAbsolutePath();
			for (LayoutCell cell : grid.cells) {
				if (cell.value.type == 2) {
					if (cell.value.text.compareTo("@default") != 0) {
						String filePath = cell.value.text;
						// A path shared by several cells is loaded once.
						if (!result.containsKey(filePath)) {
							result.put(filePath, Util.loadFile(root + "/DONGSAN/IMAGE/" + filePath));
						}
					}
				}
			}
		}
		return result;
	}
	
	// 비어있는 행과 열을 제거한다
	public final void removeEmptyGaps() {
		// Gathers every cell's start and end line in each direction; consecutive lines more than
		// one apart enclose rows or columns that no cell boundary uses, and those are collapsed.
		// E.g. row lines {0,1,4,5}: between 1 and 4 the gap is 2, so cells starting at row 4 or
		// later move up 2, a cell that starts before row 4 and ends at or after it loses 2 rows of
		// span, and rowCount drops by 2.
		TreeSet<Integer> rowIndexes = new TreeSet<>();
		TreeSet<Integer> colIndexes = new TreeSet<>();
		for (LayoutCell cell : grid.cells) {
			rowIndexes.add(cell.row);
			rowIndexes.add(cell.row + cell.rowSpan);
			colIndexes.add(cell.column);
			colIndexes.add(cell.column + cell.columnSpan);
		}
		Integer[] rows = rowIndexes.toArray(new Integer[rowIndexes.size()]);
		Integer[] cols = colIndexes.toArray(new Integer[colIndexes.size()]);
		for (int index = 1; index < rows.length; index += 1) {
			int startRow = rows[index - 1];
			int endRow = rows[index];
			int gap = endRow - startRow - 1;
			if (gap > 0) { // 불필요한 행을 제거해야 함
				for (LayoutCell cell : grid.cells) {
					if (cell.row >= endRow) {
						cell.row -= gap;
					} else if (cell.row + cell.rowSpan >= endRow) {
						cell.rowSpan -= gap;
						cell.value.rowSpan = cell.rowSpan;
					}
				}
				// Later lines are shifted by the same gap so the next iterations compare
				// coordinates after this collapse.
				for (int move = index; move < rows.length; move += 1) {
					rows[move] -= gap;
				}
				grid.rowCount -= gap;
			}
		}
		// Same collapse for column lines, run after all the row collapses.
		for (int index = 1; index < cols.length; index += 1) {
			int startCol = cols[index - 1];
			int endCol = cols[index];
			int gap = endCol - startCol - 1;
			if (gap > 0) { // 불필요한 열을 제거해야 함
				for (LayoutCell cell : grid.cells) {
					if (cell.column >= endCol) {
						cell.column -= gap;
					} else if (cell.column + cell.columnSpan >= endCol) {
						cell.columnSpan -= gap;
						cell.value.columnSpan = cell.columnSpan;
					}
				}
				for (int move = index; move < cols.length; move += 1) {
					cols[move] -= gap;
				}
				grid.columnCount -= gap;
			}
		}
	}
	
	// 이미지 캐시를 비운다
	public void clearBitmapCache() {
		// Recycles every cached bitmap, then leaves bitmapCache null; nothing in this class
		// assigns it again after the constructor.
		if (bitmapCache != null) {
			for (Bitmap bitmap : bitmapCache.values()) {
				bitmap.recycle();
			}
			bitmapCache = null;
		}
	}

    // 드래그 중인 선택 영역과 맞바꿀 셀들을 구한다
    public final void computeMoveTarget() {
        // Nothing is computed without a grid, a non-empty selection and a movingCells list, or
        // when no cell or group was hit on touch down.
        if (grid == null || selection == null || selection.isEmpty() || movingCells == null) {
            return;
        }
        if (touchMode == 0) {
            return;
        }
        // Bounding box of the selection, where the X names hold row lines and the Y names hold
        // column lines.
        LayoutCell master = selection.getFirst();
        int minX = master.row;
        int minY = master.column;
        int maxX = master.row + master.rowSpan;
        int maxY = master.column + master.columnSpan;
        for (LayoutCell cell : selection) {
            if (master != cell) {
                int cellX1 = cell.row;
                int cellY1 = cell.column;
                int cellX2 = cell.row + cell.rowSpan;
                int cellY2 = cell.column + cell.columnSpan;
                if (cellX1 < minX) {
                    minX = cellX1;
                }
                if (cellY1 < minY) {
                    minY = cellY1;
                }
                if (cellX2 > maxX) {
                    maxX = cellX2;
                }
                if (cellY2 > maxY) {
                    maxY = cellY2;
                }
            }
        }
        int x1 = minX;
        int x2 = maxX;
        int y1 = minY;
        int y2 = maxY;
        int rowCount = x2 - x1;
        int colCount = y2 - y1;
        // A selection that spans every column becomes a row move and one spanning every row a
        // column move; ROWS is checked first, so a whole-table selection is ROWS. Both return
        // before movingCells is touched.
        if (colCount == grid.columnCount) {
            selectMode = SelectMode.ROWS;
            return;
        } else if (rowCount == grid.rowCount) {
            selectMode = SelectMode.COLS;
            return;
        }

        // From here on the selection is a block of cells to swap with another block of the same
        // shape, and the previous target is cleared.
        selectMode = SelectMode.CELLS;
        movingCells.clear();

        // The target is the selected cell whose corner is the box's top-left; if no selected cell
        // starts there, movingCells stays empty.
        LayoutCell target = null;
        for (LayoutCell c : selection) {
            if (c.row == minX && c.column == minY) {
                target = c;
                break;
            }
        }
        if (target == null) {
            return;
        }

        // 선택된 셀이 마우스에 따라 이동
        float x = (dragX - downX) + toScreenX(target.x + target.width / 2.0f);
        // Centre of that corner cell plus the finger's displacement since touch down; the cell
        // under this point is where the block's top-left would land.
        float y = (dragY - downY) + toScreenY(target.y + target.height / 2.0f);
        LayoutCell moveTarget = findCellAt(x, y, null);
        if (moveTarget == null) {
            return;
        }
        // 이동을 시도한다
        TreeSet<Integer> rowLines = new TreeSet<>();
        // The candidate block must produce the same number of distinct row and column lines as the
        // selection so that lines can be paired by index on drop.
        TreeSet<Integer> colLines = new TreeSet<>();
        for (LayoutCell cell : selection) {
            rowLines.add(cell.row);
            rowLines.add(cell.row + cell.rowSpan);
            colLines.add(cell.column);
            colLines.add(cell.column + cell.columnSpan);
        }
        // Cells starting at or below and right of moveTarget are added one at a time in grid
        // order, and after each addition the candidate is tested again.
        LinkedList<LayoutCell> temp = new LinkedList<>();
        for (LayoutCell cell : grid.cells) {
            if (moveTarget.row > cell.row || moveTarget.column > cell.column) {
                continue;
            }
            temp.add(cell);
            TreeSet<Integer> tempRow = new TreeSet<>();
            TreeSet<Integer> tempCol = new TreeSet<>();
            for (LayoutCell c : temp) {
                tempRow.add(c.row);
                tempRow.add(c.row + c.rowSpan);
                tempCol.add(c.column);
                tempCol.add(c.column + c.columnSpan);
            }
            // Too few lines so far, so the loop keeps adding cells.
            if (tempRow.size() < rowLines.size() || tempCol.size() < colLines.size()) { // 모든 행/열이 너무 작음
                continue;
            }
            // Extra column lines at the right are dropped so the candidate is as wide, in lines,
            // as the selection.
            while (tempCol.size() > colLines.size()) {
                tempCol.pollLast();
            }
            LinkedList<LayoutCell> realCells = new LinkedList<>();
            // Only cells ending at or before the last kept column line form the candidate; its box
            // starts at moveTarget and grows to their far edges.
            int maxCol = tempCol.last();
            x1 = moveTarget.row;
            x2 = x1 + moveTarget.rowSpan;
            y1 = moveTarget.column;
            y2 = y1 + moveTarget.columnSpan;
            int cellArea = 0;
            for (LayoutCell c : temp) {
                if (c.column + c.columnSpan <= maxCol) {
                    x2 = Math.max(x2, c.row + c.rowSpan);
                    y2 = Math.max(y2, c.column + c.columnSpan);
                    realCells.add(c);
                    cellArea += c.rowSpan * c.columnSpan;
                }
            }
            // The candidate must tile its box exactly: e.g. a box of 2x2 lines needs area 4, so
            // three 1x1 cells (area 3) are rejected and the loop goes on.
            if (cellArea != (x2 - x1) * (y2 - y1)) { // 빈 곳이 있음
                continue;
            }
            TreeSet<Integer> newRowLines = new TreeSet<>();
            TreeSet<Integer> newColLines = new TreeSet<>();
            for (LayoutCell c : realCells) {
                newRowLines.add(c.row);
                newRowLines.add(c.row + c.rowSpan);
                newColLines.add(c.column);
                newColLines.add(c.column + c.columnSpan);
            }
            // After trimming, the candidate's own lines must still match the selection's line
            // counts in both directions.
            if (newRowLines.size() != rowLines.size() || newColLines.size() != colLines.size()) { // 모든 행/열이 안 맞음
                continue;
            }
            // 행/열이 교차되면 안됨
            int rowMinA = rowLines.first();
            int rowMaxA = rowLines.last();
            int rowMinB = newRowLines.first();
            int rowMaxB = newRowLines.last();
            int colMinA = colLines.first();
            int colMaxA = colLines.last();
            int colMinB = newColLines.first();
            int colMaxB = newColLines.last();
            // If the candidate's rectangle overlaps the selection's, the search stops with
            // movingCells empty, so no swap is offered.
            if (rowMaxA > rowMinB && rowMinA < rowMaxB && colMaxA > colMinB && colMinA < colMaxB) {
                break;
            }
            // 결과를 저장한다
            movingCells = realCells;
            // TreeSet iteration is ascending, so index n in each source array lines up with index
            // n in its moved array, which is what mapCoordinate needs on drop.
            rowEdges = rowLines.toArray(new Integer[rowLines.size()]);
            colEdges = colLines.toArray(new Integer[colLines.size()]);
            movedRowEdges = newRowLines.toArray(new Integer[newRowLines.size()]);
            movedColEdges = newColLines.toArray(new Integer[newColLines.size()]);
            break;
        }
    }
	
	// 셀을 이웃한 빈 공간까지 늘리고 빈 행/열을 제거한다
    public final void compactLayout() {
        // 가로로 빈 공간을 채운다
        for (LayoutCell cell1 : grid.cells) {
            // For each cell, finds among cells sharing any of its rows the nearest right edge to
            // its left and the nearest left edge to its right, then stretches the cell across both
            // gaps; e.g. a cell over columns 2..3 with neighbours ending at 1 and starting at 5
            // becomes column 1, span 4. Stretching can leave lines unused, so removeEmptyGaps runs
            // afterwards and rebuildTable then refreshes the model.
            int cellX1 = cell1.row;
            int cellX2 = cell1.row + cell1.rowSpan;
            int cellY1 = cell1.column;
            int cellY2 = cell1.column + cell1.columnSpan;
            int minX1 = 0;
            // With no neighbour on the right the cell extends to the column count, and with none
            // on the left it extends to column 0.
            int minX2 = grid.columnCount;
            for (LayoutCell cell2 : grid.cells) {
                if (cell1 == cell2) continue;
                int cell2X1 = cell2.row;
                int cell2X2 = cell2.row + cell2.rowSpan;
                int cell2Y1 = cell2.column;
                int cell2Y2 = cell2.column + cell2.columnSpan;
                if (cell2X2 > cellX1 && cell2X1 < cellX2) {
                    if (cell2Y2 <= cellY1 && cell2Y2 > minX1) minX1 = cell2Y2;
                    if (cell2Y1 >= cellY2 && cell2Y1 < minX2) minX2 = cell2Y1;
                }
            }
            // Spans change only when there is a gap on at least one side, and the value's span is
            // updated as well.
            if (minX1 < cellY1 || cellY2 < minX2) {
                cell1.column = minX1;
                cell1.columnSpan = minX2 - minX1;
                cell1.value.columnSpan = cell1.columnSpan;
            }
        }
        // 세로로 빈 공간을 채운다
        for (LayoutCell cell1 : grid.cells) {
            // Same stretch vertically, among cells sharing any column, using the spans that the
            // horizontal pass has already widened.
            int cellX1 = cell1.row;
            int cellX2 = cell1.row + cell1.rowSpan;
            int cellY1 = cell1.column;
            int cellY2 = cell1.column + cell1.columnSpan;
            int minY1 = 0;
            // With no neighbour below the cell extends to the row count.
            int minY2 = grid.rowCount;
            for (LayoutCell cell2 : grid.cells) {
                if (cell1 == cell2) continue;
                int cell2X1 = cell2.row;
                int cell2X2 = cell2.row + cell2.rowSpan;
                int cell2Y1 = cell2.column;
                int cell2Y2 = cell2.column + cell2.columnSpan;
                if (cell2Y2 > cellY1 && cell2Y1 < cellY2) {
                    if (cell2X2 <= cellX1 && cell2X2 > minY1) minY1 = cell2X2;
                    if (cell2X1 >= cellX2 && cell2X1 < minY2) minY2 = cell2X1;
                }
            }
            // Cells move up to the nearest bottom edge above and down to the nearest top edge
            // below.
            if (minY1 < cellX1 || cellX2 < minY2) {
                cell1.row = minY1;
                cell1.rowSpan = minY2 - minY1;
                cell1.value.rowSpan = cell1.rowSpan;
            }
        }
        // 빈 공간 제거
        removeEmptyGaps();
        // 테이블을 다시 생성한다
        rebuildTable();
    }

    /**
     * Needs selection and movingCells to be non-null; it writes grid back into table with
     * non-relative coordinates, and the layout request makes onMeasure rebuild grid from that
     * table.
     */
    public void rebuildTable() {
        selection.clear();
        movingCells.clear();
        table = toTableModel(false);
        requestLayout();
    }

    // 그리기 함수
	@Override
	public void onDraw(Canvas canvas) {
		// No grid means nothing is drawn, not even the background.
		if (grid == null) {
			return;
		}
		int screenWidth = canvas.getWidth();
		int screenHeight = canvas.getHeight();
		
		// 그리는 크기 재설정
		if (contentWidth > 0 && contentHeight > 0) {
			// Fits the content inside the canvas less one pixel, also leaving textSize of width
			// for the group strips in group mode; e.g. canvas 801 wide and content 1600 wide give
			// 800 / 1600 = 0.5, then the smaller of the width and height ratios and 1 is kept.
			if (groupMode) {
				scale = Math.min(1.0f, Math.min((screenWidth - textSize - 1.0f) / contentWidth,
    				 (screenHeight - 1) / contentHeight));
			} else {
				scale = Math.min(1.0f, Math.min((screenWidth - 1) / contentWidth,
    				 (screenHeight - 1) / contentHeight));
			}
		} else {
			scale = 1.0f;
		}
		
		// 그리는 시작 위치 설정
		if (groupMode) {
			// Centres the scaled content; e.g. canvas 800, content 1000 at scale 0.5 gives originX
			// = (800 - 500) / 2 = 150, shifted left by half the strip width in group mode.
			originX = (screenWidth - contentWidth * scale - textSize) * 0.5f;
		} else {
			originX = (screenWidth - contentWidth * scale) * 0.5f;
		}
		originY = (screenHeight - contentHeight * scale) * 0.5f;
		contentRight = originX + contentWidth * scale;
		contentBottom = originY + contentHeight * scale;
		
		// 배경을 그린다
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		// Text size follows the scale, so drawCellText reads the already scaled size from the
		// paint.
		paint.setTextSize(textSize * scale);
		canvas.drawRect(originX, originY, contentRight, contentBottom, paint);
		
		// 선택된 셀 하이라이트
		if (selection != null) {
            // While dragging, only the swap target is tinted, and only in CELLS mode; otherwise
            // the selection is filled orange.
            if (dragging) {
                // 이동할 대상을 보여줌
                if (selectMode == SelectMode.CELLS && movingCells != null && movingCells.size() > 0) {
                    // Semi-transparent fill so the cell contents drawn later stay visible.
                    paint.setARGB(100, 145, 148, 255);
                    for (LayoutCell cell : movingCells) {
                        canvas.drawRect(toScreenX(cell.x), toScreenY(cell.y), toScreenX(cell.x + cell.width), toScreenY(cell.y + cell.height), paint);
                    }
                }
            } else {
                // 선택 항목 하이라이트
                paint.setColor(Color.rgb(251, 155, 39));
                // The selection takes priority; the single selected cell is highlighted only when
                // no selection list exists.
                for (LayoutCell cell : selection) {
                    canvas.drawRect(toScreenX(cell.x), toScreenY(cell.y), toScreenX(cell.x + cell.width),
                                      toScreenY(cell.y + cell.height), paint);
                }
            }
		} else if (selected != null) {
			// 단순 선택 하이라이트
			paint.setColor(Color.rgb(251, 155, 39));
			canvas.drawRect(toScreenX(selected.x), toScreenY(selected.y),
					toScreenX(selected.x + selected.width), toScreenY(selected.y + selected.height), paint);
    	}
    	paint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		// 픽 모드에서 가리킨 셀 하이라이트
		if (pickMode && hovered != null) {
			// Pick-mode hover tint, drawn over the selection highlight.
			paint.setARGB(100, 145, 148, 255);
			canvas.drawRect(toScreenX(hovered.x), toScreenY(hovered.y),
					toScreenX(hovered.x + hovered.width), toScreenY(hovered.y + hovered.height), paint);
		}
		
		// 테두리 그리기
		paint.setColor(Color.BLACK);
		// Only the outer top and left edges are drawn here; every cell draws its own bottom and
		// right edges according to its style bits.
		canvas.drawLine(originX, originY, contentRight, originY, paint);
		canvas.drawLine(originX, originY, originX, contentBottom, paint);
		
		// 셀들을 그린다
		float triangleSize = textSize * scale / 3.0f;
		// Each cell gets its marker triangle, its content and then its own edges, in grid order.
		for (LayoutCell cell : grid.cells) {
			// A red triangle marks the start cell's top-left corner, and when the same value is
			// also the end mark a blue one is added at its top-right.
			if (cell.value == startMark) {
				// 시작선 모서리에 삼각형을 그린다.
				paint.setColor(Color.RED);
				Path triangle = new Path();
				triangle.moveTo(toScreenX(cell.x) + 1.0f, toScreenY(cell.y) + 1.0f);
				triangle.lineTo(toScreenX(cell.x + triangleSize) + 1.0f,
						        toScreenY(cell.y) + 1.0f);
				triangle.lineTo(toScreenX(cell.x) + 1.0f,
						        toScreenY(cell.y + triangleSize) + 1.0f);
				canvas.drawPath(triangle, paint);
				if (startMark == endMark) {
					// 마침선 모서리에 삼각형을 그린다.
					paint.setColor(Color.BLUE);
					triangle.reset();
					triangle.moveTo(toScreenX(cell.x + cell.width - triangleSize) - 1.0f,
							        toScreenY(cell.y) + 1.0f);
					triangle.lineTo(toScreenX(cell.x + cell.width) - 1.0f,
							        toScreenY(cell.y) + 1.0f);
					triangle.lineTo(toScreenX(cell.x + cell.width) - 1.0f,
							        toScreenY(cell.y + triangleSize) + 1.0f);
					canvas.drawPath(triangle, paint);
					
					paint.setColor(Color.BLACK);
				}
			}
			else if (cell.value == endMark) {
				// 마침선 모서리에 삼각형을 그린다.
				paint.setColor(Color.BLUE);
				Path triangle = new Path();
				triangle.moveTo(toScreenX(cell.x) + 1.0f, toScreenY(cell.y) + 1.0f);
				triangle.lineTo(toScreenX(cell.x + triangleSize) + 1.0f,
						        toScreenY(cell.y) + 1.0f);
				triangle.lineTo(toScreenX(cell.x) + 1.0f,
						        toScreenY(cell.y + triangleSize) + 1.0f);
				canvas.drawPath(triangle, paint);
			} else {
				paint.setColor(Color.BLACK);
			}
			
			// 텍스트나 비트맵을 그린다
			if (cell.value.type != 2) {
				// Type-2 values are drawn as bitmaps, and only when they have args; every other
				// type is drawn as text.
				drawCellText(canvas, paint, scale, originX, originY, cell);
			} else if (cell.value.args != null) {
				drawCellImage(canvas, scale, originX, originY, cell);
			}
			
			// 셀 테두리를 그린다
			paint.setColor(Color.BLACK);
			// Style bit 2 draws the bottom edge and bit 1 the right edge.
			if ((cell.value.style & 2) == 2) {
				canvas.drawLine(toScreenX(cell.x), toScreenY(cell.y + cell.height),
						          toScreenX(cell.x + cell.width), toScreenY(cell.y + cell.height), paint);
			}
			if ((cell.value.style & 1) == 1) {
				canvas.drawLine(toScreenX(cell.x + cell.width), toScreenY(cell.y),
						          toScreenX(cell.x + cell.width), toScreenY(cell.y + cell.height), paint);
			}
		}

		// 행 그룹 표시를 우측에 그린다
        if (rowGroups != null) {
            // Each group strip sits just right of the content, spans the group's rows less 2
            // pixels at each end, and is filled orange then outlined in the current colour; its
            // bounds are stored for the touch hit test.
            Paint.Style oldStyle = paint.getStyle();
            int groupColor = Color.rgb(251, 155, 39);
            int foreColor = paint.getColor();
            float radius = textSize / 4.0f;

            for (CellGroup group : rowGroups) {
                // columnWidths holds running totals, so its last entry is the content's right edge
                // in table units.
                float x = toScreenX(grid.columnWidths[grid.columnCount - 1]);
                group.bounds = new RectF(
                        x + 4.0f,
                        toScreenY(group.top) + 2.0f,
                        x + textSize,
                        toScreenY(group.top + group.height) - 2.0f
                );
                paint.setColor(groupColor);
                canvas.drawRoundRect(group.bounds, radius, radius, paint);
                paint.setColor(foreColor);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRoundRect(group.bounds, radius, radius, paint);
                paint.setStyle(oldStyle);
            }
        }

        // 이동 중인 셀 표시
		if (selection != null && dragging) {
			// Finger displacement since touch down; the dragged copy of the selection is drawn
			// offset by it.
			float dx = dragX - downX;
			float dy = dragY - downY;
            float flagSize = textSize / 3;

            int x1, x2;

			switch (selectMode) {
                case ROWS:
                    // 행 이동을 시각화한다.
                    if (Math.abs(dy) > 0.0f) {
                        // 선택된 행 범위를 구한다
                        x1 = -1;
                        // Selected row range as the half-open [top row, bottom line).
                        x2 = -1;
                        for (LayoutCell cell : selection) {
                            if (x1 == -1 || x1 > cell.row) {
                                x1 = cell.row;
                            }
                            if (x2 == -1 || x2 < cell.row + cell.rowSpan) {
                                x2 = cell.row + cell.rowSpan;
                            }
                        }
                        dropStart = x1;
                        dropEnd = x2;
                        // 이동할 행 경계를 구함
                        float lineY = toScreenY(0.0f);
                        float minDiff = Math.abs(lineY - dragY);
                        int minIndex = 0;
                        int index = 0;
                        while (index < grid.rowCount) {
                            float y3 = toScreenY(grid.rowHeights[index]);
                            float diff = Math.abs(y3 - dragY);
                            if (minIndex == -1 || diff < minDiff) {
                                minIndex = index + 1;
                                lineY = y3;
                                minDiff = diff;
                            }
                            index += 1;
                        }
                        // An inner line is a valid drop only if the cells starting on it cover
                        // every column, meaning no merged cell crosses it; otherwise dropIndex
                        // becomes -1.
                        if (minIndex != grid.rowCount) {
                            // 마지막 경계가 아니면, 그 행에서 시작하는 셀들이 모든 열을 채워야 한다.
                            int count = 0;
                            for (LayoutCell cell : grid.cells) {
                                if (cell.row == minIndex) {
                                    count += cell.columnSpan;
                                }
                            }
                            if (count != grid.columnCount) {
                                minIndex = -1;
                            }
                        }
                        dropIndex = minIndex;
                        // 드롭할 곳 표시
                        if (dropIndex != -1 && (dropIndex < dropStart || dropIndex > dropEnd)) {
                            // The marker is drawn only for drops outside the dragged range; at the
                            // top and bottom lines it lies inside the content, and elsewhere it
                            // straddles the line.
                            paint.setARGB(100, 145, 148, 255);
                            if (dropIndex == 0) {
                                canvas.drawRect(originX, lineY, contentRight, lineY + flagSize, paint);
                            } else if (dropIndex == grid.rowCount) {
                                canvas.drawRect(originX, lineY - flagSize, contentRight, lineY, paint);
                            } else {
                                canvas.drawRect(originX, lineY - flagSize, contentRight, lineY + flagSize, paint);
                            }
                        }
                    }
                    // Rows move only vertically, so the dragged copy ignores horizontal movement.
                    dx = 0.0f;
                    break;
                case COLS:
                    // 열 이동을 시각화한다.
                    if (Math.abs(dx) > 0.0f) {
                        // 선택된 열 범위를 구한다
                        x1 = -1;
                        x2 = -1;
                        for (LayoutCell cell : selection) {
                            if (x1 == -1 || x1 > cell.column) {
                                x1 = cell.column;
                            }
                            if (x2 == -1 || x2 < cell.column + cell.columnSpan) {
                                x2 = cell.column + cell.columnSpan;
                            }
                        }
                        dropStart = x1;
                        dropEnd = x2;
                        // 이동할 열 경계를 구함
                        float lineX = toScreenX(0.0f);
                        float minDiff = Math.abs(lineX - dragX);
                        int minIndex = 0;
                        int index = 0;
                        while (index < grid.columnCount) {
                            float x3 = toScreenX(grid.columnWidths[index]);
                            float diff = Math.abs(x3 - dragX);
                            if (minIndex == -1 || diff < minDiff) {
                                minIndex = index + 1;
                                lineX = x3;
                                minDiff = diff;
                            }
                            index += 1;
                        }
                        if (minIndex != grid.columnCount) {
                            // 마지막 경계가 아니면, 그 열에서 시작하는 셀들이 모든 행을 채워야 한다.
                            int count = 0;
                            for (LayoutCell cell : grid.cells) {
                                if (cell.column == minIndex) {
                                    count += cell.rowSpan;
                                }
                            }
                            if (count != grid.rowCount) {
                                minIndex = -1;
                            }
                        }
                        dropIndex = minIndex;
                        // 드롭할 곳 표시
                        if (dropIndex != -1 && (dropIndex < dropStart || dropIndex > dropEnd)) {
                            paint.setARGB(100, 145, 148, 255);
                            if (dropIndex == 0) {
                                canvas.drawRect(lineX, originY, lineX + flagSize, contentBottom, paint);
                            } else if (dropIndex == grid.columnCount) {
                                canvas.drawRect(lineX - flagSize, originY, lineX, contentBottom, paint);
                            } else {
                                canvas.drawRect(lineX - flagSize, originY, lineX + flagSize, contentBottom, paint);
                            }
                        }
                    }
                    // Columns move only horizontally; the rest mirrors the row case with
                    // columnWidths and rowSpan coverage.
                    dy = 0;
                    break;
                case CELLS:
                    break;
            }

            // 이동 중인 셀을 그린다.
            for (LayoutCell cell : selection) {
                // The dragged copy is drawn semi-transparent with its content at the same offset.
                paint.setARGB(100, 251, 155, 39);
                canvas.drawRect(toScreenX(cell.x) + dx, toScreenY(cell.y) + dy,
                        toScreenX(cell.x + cell.width) + dx, toScreenY(cell.y + cell.height) + dy, paint);
                // 셀 내용을 그린다
                paint.setARGB(100, 0, 0, 0);
                if (cell.value.type != 2) {
                    drawCellText(canvas, paint, scale, originX + dx, originY + dy, cell);
                } else if (cell.value.args != null) {
                    drawCellImage(canvas, scale, originX + dx, originY + dy, cell);
                }
            }
		}
	}
	
	// 레이아웃 함수
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	
	// 측정 함수
	@Override
	public void onMeasure(int widthSpec, int heightSpec) {
		// Only the height mode decides between the custom height and the default measurement.
		int mode = MeasureSpec.getMode(heightSpec);
		int width = MeasureSpec.getSize(widthSpec);
		int height = MeasureSpec.getSize(heightSpec);
		// Without content the preferred height is one line of text.
		int defaultHeight = (int)(textSize * 1.6f);
		
		// 테이블 정보를 불러온다
		if (table != null) {
			paint.setTextSize(textSize);
			// New LayoutCell objects are created on every pass, which is why the selected cell and
			// the selection are matched again below.
			grid = Util.loadCells(table, paint);
			if (groupMode) {
				// 행 그룹을 만든다. 셀들의 가로 길이 합이 테이블 그리드와 같은 행마다 그룹이 시작된다
				if (rowGroups != null) {
					rowGroups.clear();
				} else {
					rowGroups = new LinkedList<>();
				}
				// 행마다 셀을 모은다
	            TreeMap<Integer, List<LayoutCell>> rowResult = new TreeMap<>();
	            // Cells grouped by starting row; the TreeMap keeps rows ascending, so the groups
	            // are created in row order.
	            for (LayoutCell cell : grid.cells) {
	                List<LayoutCell> rowCells = rowResult.get(cell.row);
	                if (rowCells == null) {
	                    rowCells = new LinkedList<>();
	                    rowResult.put(cell.row, rowCells);
	                }
	                rowCells.add(cell);
	            }
	            // 열 길이가 테이블 그리드와 같은 행을 모은다.
	            for (Map.Entry<Integer, List<LayoutCell>> entry : rowResult.entrySet()) {
		            int rowIndex = entry.getKey();
		            int columnCount = 0;
		            for (LayoutCell cell : entry.getValue()) {
		                columnCount += cell.columnSpan;
		            }
		            // A row whose starting cells span exactly the grid width opens a group; its
		            // rowCount is computed later.
		            if (columnCount == grid.columnCount) {
			            CellGroup group = new CellGroup();
			            group.startRow = rowIndex;
			            group.rowCount = 0;
			            rowGroups.add(group);
		            }
	            }
	            // 해당하는 그룹에 셀을 추가한다
	            for (LayoutCell cell : grid.cells) {
		            // Groups are ascending, so the loop ends on the last group whose startRow is
		            // at or above the cell's row; cells above every group fall into the first
		            // group.
		            CellGroup group = null;
		            for (CellGroup candidate : rowGroups) {
		            	if (group == null || cell.row >= candidate.startRow) {
		            		group = candidate;
			            }
		            }
		            if (group != null) {
			            group.cells.add(cell);
		            }
	            }
	            // startRow -- startRow+rowCount 값을 구한다
	            for (CellGroup group : rowGroups) {
		            for (LayoutCell cell : group.cells) {
		            	int value = cell.row + cell.rowSpan - group.startRow;
		            	if (value > group.rowCount) {
		            		group.rowCount = value;
			            }
		            }
	            }
	            // y1, y2 값을 구한다
	            for (CellGroup group : rowGroups) {
		            // top and height become the union of the group's cells' vertical extents in
		            // table units, which onDraw turns into the strip.
		            LayoutCell previous = null;
		            for (LayoutCell cell : group.cells) {
		            	if (previous == null) {
		            		group.top = cell.y;
		            		group.height = cell.height;
			            } else {
		            		float y1 = group.top + group.height;
		            		float y2 = cell.y + cell.height;
		            		group.top = Math.min(group.top, cell.y);
		            		group.height = Math.max(y1, y2) - group.top;
			            }
			            previous = cell;
		            }
	            }
			}
			
			// 선택된 셀을 유지한다
			if (selected != null) {
				// The selected cell is swapped for the new cell holding the same value; if none
				// holds it, the old object is kept.
				for (LayoutCell cell : grid.cells) {
					if (selected.value == cell.value) {
						selected = cell;
						break;
					}
				}
			}
            // 선택된 셀들을 유지한다
            if (selection != null) {
                // Selected values are collected first, then the new cells holding them are added
                // in grid order.
                HashSet<CellValue> set = new HashSet<>();
                for (LayoutCell cell : selection) {
                    set.add(cell.value);
                }
                selection.clear();
                for (LayoutCell cell : grid.cells) {
                    if (set.contains(cell.value)) {
                        selection.add(cell);
                    }
                }
            }
		} else {
			grid = null;
			selected = null;
		}

		// 컨텐츠 크기를 구한다
		if (grid != null && grid.cells.size() > 0) {
			// The last running width and height give the content size; the preferred height fits
			// the content plus one pixel.
			contentWidth = grid.columnWidths[grid.columnCount - 1];
			contentHeight = grid.rowHeights[grid.rowCount - 1];
			defaultHeight = (int)(contentHeight + 1.0f);
		}

		// 범위를 벗어나지 않도록 한다
		defaultHeight = Math.min(height / 2, defaultHeight);
		if (mode == MeasureSpec.AT_MOST) {
			setMeasuredDimension(width, defaultHeight);
		} else {
			super.onMeasure(widthSpec, heightSpec);
		}
		invalidate();
	}
	
	// 터치 이벤트 처리기
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int masked = event.getAction() & MotionEvent.ACTION_MASK;
		float x, y;
		switch (masked) {
		case MotionEvent.ACTION_DOWN:
			x = event.getX(0);
			y = event.getY(0);
			if (grid != null) {
				// In pick mode a press only updates hovered, to a pickable cell other than the
				// selected one, and leaves the selection and drag state alone.
				if (pickMode) {
					LayoutCell found = findCellAt(x, y, null);
					hovered = null;
					if (found != null && found != this.selected) {
						if (found.value.type == 0 || found.value.type == 4 ||
								found.value.type == 5) {
							hovered = found;
						}
					}
					invalidate();
				} else {
					// Every other press resets the drag state and starts from no selected cell,
					// remembering the earlier one for the listener.
					LayoutCell oldSelected = selected;
					CellGroup selectedTop = null;
					
					dragging = false;
					touchMode = 0;
					selected = null;
					downX = x;
					downY = y;

					// 행 그룹 표시가 클릭되었는지 확인한다
					if (rowGroups != null) {
						// Strip bounds come from the last onDraw; a strip hit takes priority over
						// any cell.
						for (CellGroup group : rowGroups) {
							if (group.bounds != null && group.bounds.contains(x, y)) {
	                            selectedTop = group;
								break;
	                        }
	                    }
					}
					
					// 클릭한 셀을 찾는다.
					if (selectedTop == null) {
						// selected was just cleared, so no cell is preferred in the hit test.
						LayoutCell hit = findCellAt(x, y, selected);
						if (hit != null) {
							touchMode = 1;
							selected = hit;
						}
					}
					// The listener must be set here; a press that misses every cell passes true
					// for both flags.
					if (oldSelected != null) {
						listener.onCellChanged(oldSelected, selected == null, selected == null);
					}

					// 선택된 그룹의 모든 셀이 선택됨
                    if (selectedTop != null) {
                        // Tapping a group strip selects all of its cells and starts a drag at
                        // once, which needs both lists to be non-null.
                        selection.clear();
                        movingCells.clear();
                        for (LayoutCell cell : selectedTop.cells) {
                            selection.add(cell);
                        }
                        touchMode = 2;
                        dragging = true;
                        dragX = x;
                        dragY = y;
                    } else if (selection != null) {
                        // 클릭한 셀이 선택된 셀에 있으면 드래그가 시작된다.
                        if (selected != null) {
                            // Pressing a cell that is already selected starts dragging the whole
                            // selection; pressing any other cell replaces the selection with that
                            // cell alone.
                            dragging = false;
                            for (LayoutCell cell : selection) {
                                if (cell == selected) {
                                    dragging = true;
                                    dragX = x;
                                    dragY = y;
                                    break;
                                }
                            }
                            if (!dragging) {
                                selection.clear();
                                movingCells.clear();
                                selection.add(selected);
                            }
                        } else {
                            // A press on empty space clears both lists.
                            selection.clear();
                            movingCells.clear();
                        }
                    }
					invalidate();
				}
			}
			break;
			
		case MotionEvent.ACTION_MOVE:
			x = event.getX();
			y = event.getY();
            // Moves are ignored without a selection list, in pick mode as well.
            if (selection == null || grid == null) break;
			if (pickMode) {
				LayoutCell found = findCellAt(x, y, hovered);
				// As on touch down, only text, formula and number cells can be picked.
				if (found != selected) {
					// Only text, formula and number cells can be picked, as on touch down.
					hovered = found != null && (found.value.type == 0 || found.value.type == 4 ||
							found.value.type == 5) ? found : null;
					invalidate();
				}
			} else {
				// While dragging, the finger position is stored and the swap target recomputed for
				// the next draw.
				if (dragging) {
	                dragX = x;
	                dragY = y;
	                computeMoveTarget();
				} else {
					// 드래그로 셀을 선택한다.
					float left, right, top, bottom;
					// Normalises the dragged rectangle so that left is at most right and top at
					// most bottom.
					if (x > downX) {
						left = downX;
						right = x;
					} else {
						left = x;
						right = downX;
					}
					if (y > downY) {
						top = downY;
						bottom = y;
					} else {
						top = y;
						bottom = downY;
					}
	                selection.clear();
	                // 걸친 셀들을 모두 포함하도록 경계를 넓힌다
	                float boundLeft = x;
	                // The bounds start at the finger and grow to every cell the rectangle touches;
	                // the pass repeats with the grown rectangle until nothing grows, so merged
	                // cells pull in their neighbours. E.g. touching a cell that spans two rows
	                // extends the bottom, and the next pass adds cells touching that new strip.
	                float boundRight = x;
	                float boundTop = y;
	                float boundBottom = y;
	                while (true) {
	                    int count = 0;
	                    for (LayoutCell cell : grid.cells) {
	                        float cellX1 = toScreenX(cell.x);
	                        float cellY1 = toScreenY(cell.y);
	                        float cellX2 = toScreenX(cell.x + cell.width);
	                        float cellY2 = toScreenY(cell.y + cell.height);
	                        if (left < cellX2 && right > cellX1 && top < cellY2 && bottom > cellY1) {
	                            if (boundLeft > cellX1) {
	                                count += 1;
	                                boundLeft = cellX1;
	                            }
	                            if (boundRight < cellX2) {
	                                count += 1;
	                                boundRight = cellX2;
	                            }
	                            if (boundTop > cellY1) {
	                                count += 1;
	                                boundTop = cellY1;
	                            }
	                            if (boundBottom < cellY2) {
	                                count += 1;
	                                boundBottom = cellY2;
	                            }
	                        }
	                    }
	                    // Once stable, only cells lying fully inside the bounds are selected.
	                    if (count == 0) {
	                        // 최종 경계에서 모든 셀을 선택한다.
	                        for (LayoutCell cell : grid.cells) {
	                            float cellX1 = toScreenX(cell.x);
	                            float cellY1 = toScreenY(cell.y);
	                            float cellX2 = toScreenX(cell.x + cell.width);
	                            float cellY2 = toScreenY(cell.y + cell.height);
	                            if (cellX1 >= boundLeft && cellX2 <= boundRight && cellY1 >= boundTop && cellY2 <= boundBottom) {
	                                selection.add(cell);
	                            }
	                        }
	                        break;
	                    }
	                    top = boundTop;
	                    bottom = boundBottom;
	                    left = boundLeft;
	                    right = boundRight;
	                }
				}

                invalidate();
            }

			break;
			
		case MotionEvent.ACTION_UP:
			// 클릭한 셀을 알려준다.
			x = event.getX(0);
			// The release position also becomes the final drag position.
			y = event.getY(0);
			// In pick mode a release reports the hovered cell; pick mode stays on until
			// cancelPick.
			if (pickMode && hovered != null) {
				listener.onCellPicked(hovered);
				invalidate();
			}
			else if (touchMode != 0) {
                // Reached only when the press hit a cell or a group strip.
                if (dragging) {
                    // 셀을 드롭한다
                    dragX = x;
                    // The target is recomputed at the release point so the drop matches where the
                    // finger lifted.
                    dragY = y;
                    computeMoveTarget();
                    if (!selection.isEmpty()) {
                        if (selectMode == SelectMode.ROWS) {
                            if (dropIndex != -1) {
                                if (dropIndex < dropStart || dropIndex > dropEnd) {
                                    // 선택된 셀의 행을 이동한다.
                                    int shift;
                                    int otherShift;
                                    if (dropStart < dropIndex) {
                                        shift = dropIndex - dropEnd;
                                        otherShift = dropStart - dropEnd;
                                    } else {
                                        shift = dropIndex - dropStart;
                                        otherShift = dropEnd - dropStart;
                                    }
                                    // Selected cells are collected so the second pass leaves them
                                    // alone.
                                    HashSet<LayoutCell> moved = new HashSet<>();
                                    for (LayoutCell cell : selection) {
                                        cell.row += shift;
                                        moved.add(cell);
                                    }
                                    for (LayoutCell cell : grid.cells) {
                                        if (moved.contains(cell)) {
                                            continue;
                                        }
                                        if (dropStart < dropIndex) {
                                            if (cell.row < dropStart || cell.row >= dropIndex) {
                                                continue;
                                            }
                                        } else {
                                            if (cell.row < dropIndex || cell.row >= dropEnd) {
                                                continue;
                                            }
                                        }
                                        cell.row += otherShift;
                                    }
                                }
                                // The table is rebuilt for any valid drop line, including one
                                // inside the dragged range where no rows move.
                                rebuildTable();
                            }
                        } else if (selectMode == SelectMode.COLS) {
                            // Column drop, the same as the row case but on column indexes.
                            if (dropIndex != -1) {
                                if (dropIndex < dropStart || dropIndex > dropEnd) {
                                    // 선택된 셀의 열을 이동한다.
                                    int shift;
                                    int otherShift;
                                    if (dropStart < dropIndex) {
                                        shift = dropIndex - dropEnd;
                                        otherShift = dropStart - dropEnd;
                                    } else {
                                        shift = dropIndex - dropStart;
                                        otherShift = dropEnd - dropStart;
                                    }
                                    HashSet<LayoutCell> moved = new HashSet<>();
                                    for (LayoutCell cell : selection) {
                                        cell.column += shift;
                                        moved.add(cell);
                                    }
                                    for (LayoutCell cell : grid.cells) {
                                        if (moved.contains(cell)) {
                                            continue;
                                        }
                                        if (dropStart < dropIndex) {
                                            if (cell.column < dropStart || cell.column >= dropIndex) {
                                                continue;
                                            }
                                        } else {
                                            if (cell.column < dropIndex || cell.column >= dropEnd) {
                                                continue;
                                            }
                                        }
                                        cell.column += otherShift;
                                    }
                                }
                                rebuildTable();
                            }
                        } else if (!movingCells.isEmpty() && rowEdges != null && movedRowEdges != null && colEdges != null &&
                                movedColEdges != null) {
                            // 행/열 좌표를 매핑한다.
                            if (rowEdges.length == movedRowEdges.length && colEdges.length == movedColEdges.length) {
                                // 선택된 셀과 매핑 대상 셀을 같이 이동한다.
                                for (LayoutCell cell : selection) {
                                    // Block swap: selection cells move from their own lines to the
                                    // target's lines, and the target cells move back the other
                                    // way. E.g. rowEdges {0,1,2} and movedRowEdges {3,4,5} move a
                                    // selected row 1, span 1 to row 4, span 1, and a target cell
                                    // at row 3 to row 0.
                                    int x3 = cell.row;
                                    int x4 = cell.row + cell.rowSpan;
                                    int y3 = cell.column;
                                    int y4 = cell.column + cell.columnSpan;
                                    x3 = mapCoordinate(rowEdges, movedRowEdges, x3);
                                    y3 = mapCoordinate(colEdges, movedColEdges, y3);
                                    x4 = mapCoordinate(rowEdges, movedRowEdges, x4);
                                    y4 = mapCoordinate(colEdges, movedColEdges, y4);
                                    cell.row = x3;
                                    cell.column = y3;
                                    cell.rowSpan = x4 - x3;
                                    cell.columnSpan = y4 - y3;
                                    if (cell.value != null) {
                                        cell.value.rowSpan = cell.rowSpan;
                                        cell.value.columnSpan = cell.columnSpan;
                                    }
                                }
                                // Reverse mapping for the target block, so the two blocks trade
                                // places.
                                for (LayoutCell cell : movingCells) {
                                    int x3 = cell.row;
                                    int x4 = cell.row + cell.rowSpan;
                                    int y3 = cell.column;
                                    int y4 = cell.column + cell.columnSpan;
                                    x3 = mapCoordinate(movedRowEdges, rowEdges, x3);
                                    y3 = mapCoordinate(movedColEdges, colEdges, y3);
                                    x4 = mapCoordinate(movedRowEdges, rowEdges, x4);
                                    y4 = mapCoordinate(movedColEdges, colEdges, y4);
                                    cell.row = x3;
                                    cell.column = y3;
                                    cell.rowSpan = x4 - x3;
                                    cell.columnSpan = y4 - y3;
                                    if (cell.value != null) {
                                        cell.value.rowSpan = cell.rowSpan;
                                        cell.value.columnSpan = cell.columnSpan;
                                    }
                                }
                                rebuildTable();
                            }
                        }
                    }
                    // After a drop no single cell stays selected.
                    selected = null;
                } else {
                    // A tap without dragging reports the selection list when it exists, otherwise
                    // the single selected cell.
                    if (selection != null) {
                        // 선택된 셀들을 통보한다.
                        listener.onCellsSelected(selection);
                    } else if (selected != null) {
                        listener.onCellSelected(selected);
                    }
                }
				// The touch state and drop markers are reset for every release that followed a
				// hit.
				touchMode = 0;
				dragging = false;

                dropIndex = -1;
                dropStart = -1;
                dropEnd = -1;

                invalidate();
			}
			break;
		}
		// Every event is consumed, so the view keeps receiving the rest of the gesture.
		return true;
	}
	
	// 텍스트로 변환하는 함수
	public String toText() {
		// Text form: a "table(rows,cols)" header, then three lines per cell; e.g. a cell at row 0,
		// column 1, spanning 1x2 with style 7 writes "1,2,1,2,7" (1-based position), then its
		// text, then its type followed by each arg prefixed with "//".
		if (grid == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("table(%d,%d)\n", grid.rowCount, grid.columnCount));
		for (LayoutCell cell : grid.cells) {
			sb.append(String.format("%d,%d,%d,%d,%d\n", 
					cell.row + 1, cell.column + 1, cell.rowSpan, 
					cell.columnSpan, cell.value.style));
			sb.append(cell.value.text + "\n");
			sb.append(cell.value.type);
			if (cell.value.args != null) {
				for (int n = 0; n < cell.value.args.length; n += 1) {
					sb.append("//" + cell.value.args[n]);
				}
			}
			sb.append("\n");
		}
		return sb.toString();
	}

	
	/********************************************************************
	 * 생성자
	 ********************************************************************/
	public TableView(Context context, Listener listener) {
		// The listener is needed from the first touch down that follows a selection.
		super(context);
		this.listener = listener;
		// 18sp converted to pixels for the current display.
		textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				getResources().getDisplayMetrics());
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(textSize);
		
		bitmapCache = new HashMap<>();
		// An image folder under external storage is used only when the media is mounted.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
			imageDir = storage + "/DONGSAN/IMAGE";
		} else {
			imageDir = "";
		}
	}

	// 픽 모드를 종료한다
	public void cancelPick() {
		// Leaves pick mode and drops both the selected and the hovered cell.
		pickMode = false;
		selected = null;
		hovered = null;
		invalidate();
	}
	
	// 클릭한 위치의 셀을 찾는다.
	public LayoutCell findCellAt(float x, float y, LayoutCell except) {
		// A cell passed as except is tested first so it keeps winning where it matches; edges are
		// exclusive, so a point exactly on a border hits no cell. Needs grid to be non-null.
		if (except != null) {
			// 우선 기존에 선택한 셀과 있는지 확인한다.
			if (toScreenX(except.x) < x && x < toScreenX(except.x + except.width) &&
					toScreenY(except.y) < y && y < toScreenY(except.y + except.height)) {
				return except;
			}
		}
		for (LayoutCell cell : grid.cells) {
			if (except == cell) {
				continue;
			}
			if (toScreenX(cell.x) < x && x < toScreenX(cell.x + cell.width)) {
				if (toScreenY(cell.y) < y && y < toScreenY(cell.y + cell.height)) {
					return cell;
				}
			}
		}
		return null;
	}
	
	// 테이블 X 좌표를 스크린 좌표로 변환한다.
	public final float toScreenX(float x) {
		// Table units to screen pixels with the scale and origin of the last draw; e.g. scale 0.5,
		// originX 150 and x 100 give 200.
		return x * scale + originX;
	}

	// 테이블 Y 좌표를 스크린 좌표로 변환한다.
	public final float toScreenY(float y) {
		return y * scale + originY;
	}
	
	// 행을 나눈다.
	public final void splitRowCell(Sheet table, CellValue cell, int row, int column) {
		// A cell spanning several rows gives up its last row to a new blank cell, style 7, of the
		// same width; e.g. a cell at row 2, column 1 spanning 3 rows with columnCount 4 keeps 2
		// rows, and the blank goes under key (2 + 2) * 4 + 1 = 17.
		if (cell.rowSpan > 1) {
			cell.rowSpan -= 1;
			CellValue place = new CellValue();
			place.text = "";
			place.type = 0;
			place.args = null;
			place.rowSpan = 1;
			place.columnSpan = cell.columnSpan;
			place.style = 7;

			table.cells.put((row + cell.rowSpan) * table.columnCount + column, place);
		} else {
			// Otherwise a whole new row is inserted below `row`, and every key is rebuilt into a
			// new map.
			TreeMap<Integer, CellValue> result = new TreeMap<>();
			int columnCount = table.columnCount;
			table.rowCount += 1;
			for (Map.Entry<Integer, CellValue> entry : table.cells.entrySet()) {
				int key = entry.getKey();
				CellValue value = entry.getValue();
				int rowIndex = key / table.columnCount;
				int columnIndex = key % table.columnCount;
				// Cells crossing `row` either get the blank below them, for the split cell's
				// column, or grow by one row; cells ending above keep their key, and cells further
				// down move one row down.
				if (rowIndex <= row && row < rowIndex + value.rowSpan) {
					// 나눌 행에 걸친 셀
					if (columnIndex == column) {
						// 비어있는 셀을 삽입한다
						CellValue place = new CellValue();
						place.text = "";
						place.type = 0;
						place.args = null;
						place.rowSpan = 1;
						place.columnSpan = value.columnSpan;
						place.style = 7;
						// The blank is placed one row below the split cell's start, which is `row`
						// itself because this branch only handles single-row cells.
						result.put(rowIndex * columnCount + columnIndex, value);
						result.put((rowIndex + 1) * columnCount + columnIndex, place);
					} else {
						value.rowSpan += 1;
						result.put(rowIndex * columnCount + columnIndex, value);
					}
				} else if (rowIndex + value.rowSpan <= row) { // 행이 겹치지 않는다.
					result.put(rowIndex * columnCount + columnIndex, value);
				} else { // 나눌 행보다 아래에 있다.
					result.put((rowIndex + 1) * columnCount + columnIndex, value);
				}
			}
			table.cells = result;
		}
	}
	
	// 셀이 속한 행 또는 그 위 행에서 첫 번째 열의 레이블을 찾는다.
	public String findColumnLabel(LayoutCell cell) {
		// Column 0 gets an empty label; otherwise the rows from the cell's row up to 0 are scanned
		// for a type-0 cell starting in column 0 on that row, and its text is returned, e.g. row 3
		// with such a cell starting at row 1 returns that cell's text.
		if (cell.column == 0) { // 첫 번째 열은 레이블을 가지지 않음
			return "";
		}
		String label = "";
		for (int row = cell.row; row > -1; row -= 1) {
			for (LayoutCell scan : grid.cells) {
				if (scan.value.type == 0 && scan.row == row &&
						scan.column == 0) {
					return scan.value.text;
				}
			}
		}
		return label;
	}
	
	// 테이블을 생성한다
	public void createTable(String text, boolean example) {
		// The layout request makes onMeasure build grid from the new table.
		table = Util.createTable(text, example);
		requestLayout();
	}
	
	// 셀 시작과 끝을 표시한다
	public void markCells(int start, int end) {
		// start and end are sheet keys; a key missing from the table leaves the earlier mark
		// unchanged.
		for (Map.Entry<Integer, CellValue> entry : table.cells.entrySet()) {
			int index = entry.getKey();
			if (start == index) {
				startMark = entry.getValue();
			}
			if (end == index) {
				endMark = entry.getValue();
			}
		}
	}
	
	// 변경된 테이블 모델을 알려준다.
	public Sheet toTableModel(boolean relative) {
		// Without a grid there is no model to return.
		if (grid == null) {
			return null;
		}
		return Util.loadTable(grid, relative);
	}
	
	// 셀이 변경되었다고 알려준다.
	public void notifyCellChanged(boolean startMark, boolean endMark) {
		// Does nothing without a selected cell, and clears it after notifying.
		if (selected == null) {
			return;
		}
		listener.onCellChanged(selected, startMark, endMark);
		selected = null;
		invalidate();
	}
	
	// 마지막 행을 나누어 제목 셀과 지정한 타입의 값 셀을 만든다
	public void applyCellType(String title, int type) {
        // Collects cells whose bottom line is the sheet's last row; push adds to the front, so
        // they are processed in reverse grid order.
        LinkedList<LayoutCell> lastRowCells = new LinkedList<>();
        for (LayoutCell cell : grid.cells) {
            if (cell.row + cell.rowSpan == table.rowCount) {
                lastRowCells.push(cell);
            }
        }
        // Needs grid and table to agree; if no cell reaches the last row nothing changes.
        if (lastRowCells.isEmpty()) {
            return;
        }
        // 마지막 행을 분리한다.
        for (LayoutCell cell : lastRowCells) {
            // Each bottom cell is split so that a fresh last row appears below.
            splitRowCell(table, cell.value, cell.row, cell.column);
        }
        // 셀이 하나뿐이면 마지막 셀의 열을 분리한다.
        if (lastRowCells.size() == 1 && table.cells.size() > 0) {
            // With a single bottom cell, the highest key is the blank made by the row split, and
            // splitting its column yields the two cells required below.
            Map.Entry<Integer, CellValue> last = table.cells.lastEntry();
            int rowIndex = last.getKey() / table.columnCount;
            int columnIndex = last.getKey() % table.columnCount;
            splitColumnCell(table, last.getValue(), rowIndex, columnIndex);
        }
        // 마지막 행에서 앞의 두 셀만 남긴다.
        int lastRow = table.rowCount - 1; // 마지막 행
        // The last row is computed after the splits, and its keys are collected in ascending
        // column order.
        TreeSet<Integer> columnToRemove = new TreeSet<>();
        TreeMap<Integer, CellValue> cells = table.cells;
        for (Map.Entry<Integer, CellValue> entry : cells.entrySet()) {
            int index = entry.getKey();
            int rowIndex = index / table.columnCount;
            if (lastRow == rowIndex) {
                columnToRemove.add(index);
            }
        }
        int count = 0;
        for (int index : columnToRemove) {
            CellValue cell = cells.get(index);
            // The first cell becomes a type-0 title, the second takes the requested type and
            // stretches to the right edge (e.g. column 1 of 4 gets span 3), and any further cells
            // are removed.
            if (count == 0) {
                // 첫 번째 셀은 텍스트이다.
                cell.text = title;
                cell.type = 0;
                cell.args = null;
                Util.clearImage(bitmapCache, cell);
            } else if (count == 1) {
                // 두 번째 셀은 선택에 따라 결정한다.
                switch (type) {
                    // Each case sets the text, type and args of that type and clears the cell's
                    // cached image; case 1 writes today's date as "yyyy.MM.dd". Other type values
                    // leave the cell's content as it was, but the span is still adjusted.
                    case 1:
                        Calendar now = Calendar.getInstance();
                        SimpleDateFormat spf = new SimpleDateFormat("yyyy.MM.dd");
                        cell.text = spf.format(now.getTime());
                        cell.type = 1;
                        cell.args = new String[] {"yyyy.MM.dd", "N"};
                        Util.clearImage(bitmapCache, cell);
                        break;
                    case 5:
                        cell.text = "0";
                        cell.type = 5;
                        cell.args = null;
                        Util.clearImage(bitmapCache, cell);
                        break;
                    case 4:
                        cell.text = "";
                        cell.type = 4;
                        cell.args = new String[] {"", "4"};
                        Util.clearImage(bitmapCache, cell);
                        break;
                    case 3:
                        cell.text = "";
                        cell.type = 3;
                        cell.args = new String[] {"WGS84"};
                        Util.clearImage(bitmapCache, cell);
                        break;
                    case 2:
                        cell.text = "@default";
                        cell.type = 2;
                        cell.args = new String[] {"1x1"};
                        Util.clearImage(bitmapCache, cell);
                        break;
                }
                // 마지막 열로 스팬을 조정한다.
                cell.columnSpan = table.columnCount - index % table.columnCount;
            } else {
                // 나머지 셀을 전부 지운다.
                cells.remove(index);
            }
            // The counter follows key order, which places the leftmost cell first.
            count += 1;
        }
        requestLayout();
	}
	
	// 열을 나눈다
	public final void splitColumnCell(Sheet table, CellValue cell, int row, int column) {
		// A cell spanning several columns gives its last column to a new blank cell, style 7, of
		// the same height; e.g. a cell at row 1, column 0 spanning 3 with columnCount 4 keeps 2,
		// and the blank goes under key 1 * 4 + 0 + 2 = 6.
		if (cell.columnSpan > 1) {
			cell.columnSpan -= 1;
			CellValue place = new CellValue();
			place.text = "";
			place.type = 0;
			place.args = null;
			place.rowSpan = cell.rowSpan;
			place.columnSpan = 1;
			place.style = 7;

			table.cells.put(row * table.columnCount + column + cell.columnSpan, place);
		} else {
			// Otherwise a column is inserted right of `column`, and keys are re-encoded with the
			// widened column count.
			TreeMap<Integer, CellValue> result = new TreeMap<>();
			int columnCount = table.columnCount + 1;
			for (Map.Entry<Integer, CellValue> entry : table.cells.entrySet()) {
				int key = entry.getKey();
				CellValue value = entry.getValue();
				// Old keys are decoded with the old width before re-encoding; e.g. width 3, key 5
				// is row 1, column 2, and with column 1 split it is right of the split, so its new
				// key is 1 * 4 + 2 + 1 = 7.
				int rowIndex = key / table.columnCount;
				int columnIndex = key % table.columnCount;
				// Cells crossing the column either get the blank to their right, on the split row,
				// or widen by one; cells left of it keep their column.
				if (columnIndex <= column && column < columnIndex + value.columnSpan) {
					// 나눌 열에 걸친 셀
					if (rowIndex == row) {
						// 비어있는 셀을 삽입한다
						CellValue place = new CellValue();
						place.text = "";
						place.type = 0;
						place.args = null;
						place.rowSpan = value.rowSpan;
						place.columnSpan = 1;
						place.style = 7;
						result.put(rowIndex * columnCount + columnIndex, value);
						result.put(rowIndex * columnCount + columnIndex + 1, place);
					} else {
						value.columnSpan += 1;
						result.put(rowIndex * columnCount + columnIndex, value);
					}
				} else if (columnIndex + value.columnSpan <= column) { // 열이 겹치지 않는다.
					result.put(rowIndex * columnCount + columnIndex, value);
				} else { // 나눌 열보다 우측에 있다.
					result.put(rowIndex * columnCount + columnIndex + 1, value);
				}
			}
			// The width changes only after all keys have been decoded with the old width.
			table.columnCount = columnCount;
			table.cells = result;
		}
	}
	
	// 선택한 셀을 이미지 셀로 바꾼다
	public void setImageCells(String source, float width, float height) {
		// A selection list, even an empty one, takes priority over the single selected cell; in
		// the list, cells that are already images are skipped.
		if (selection != null) {
			for (LayoutCell selected : selection) {
				if (selected.value.type == 2) {
					continue;
				}
				selected.value.text = source;
				selected.value.type = 2;
				selected.value.args = new String[] { String.format("%.1fx%.1f", width, height) };
				Util.clearImage(bitmapCache, selected.value);
			}
			requestLayout();
		} else if (selected != null) {
			// The size argument is written with one decimal, e.g. 2 and 1.5 give "2.0x1.5", and
			// the cached image is cleared so it is loaded again.
			selected.value.text = source;
			selected.value.type = 2;
			selected.value.args = new String[] { String.format("%.1fx%.1f", width, height) };
			Util.clearImage(bitmapCache, selected.value);
			requestLayout();
		}
	}
	
	// 셀의 텍스트를 그린다
	public void drawCellText(Canvas canvas, Paint paint, float scale, float originX, float originY, LayoutCell cell) {
		// 값을 "//" 기준으로 줄을 나눈다.
		String[] lines = cell.value.text.split("//");
		
		// 정렬에 따라 시작 X좌표를 정한다
		float oldTextSize = paint.getTextSize();
		// Style bits 4, 8 and 16 give left, centre and right alignment, and a later bit overrides
		// an earlier one.
		float sx = 0;
		if ((cell.value.style & 4) == 4) { // 좌측 정렬
			paint.setTextAlign(Paint.Align.LEFT);
			sx = cell.x * scale + originX + oldTextSize * 0.3f;
		}
		if ((cell.value.style & 8) == 8) { // 가운데 정렬
			paint.setTextAlign(Paint.Align.CENTER);
			sx = (cell.x + cell.width / 2.0f) * scale + originX;
		}
		if ((cell.value.style & 16) == 16) { // 우측 정렬
			paint.setTextAlign(Paint.Align.RIGHT);
			sx = (cell.x + cell.width) * scale + originX - oldTextSize * 0.3f;
		}
		// Lines are centred as a block: half of the cell's extra height over minHeight, then 1.3
		// text sizes per line with the baseline at 0.9 of a line; e.g. text size 20, cell top 100
		// and no extra give baselines 123.4 and 149.4.
		for (int index = 0; index < lines.length; index += 1) {
			String line = lines[index];
			float sy = cell.y * scale + originY + ((cell.height - cell.minHeight) * scale * 0.5f
					+ (index + 0.9f) * (1.3f * oldTextSize));
			canvas.drawText(line, sx, sy, paint);
		}
		
		// 픽 모드일 때 셀 주소를 표시한다.
		if (pickMode && selected != cell) {
			// In pick mode every pickable cell except the selected one shows its address in a
			// small orange box, and the paint's colour, style and size are restored afterwards.
			if (cell.value.type == 0 || cell.value.type == 4 ||
					cell.value.type == 5) {
				paint.setTextAlign(Paint.Align.LEFT);
				paint.setTextSize(oldTextSize * 0.7f);
				String address = cell.address();
				float offset = oldTextSize * 0.2f;
				int ax = (int)(cell.x * scale + originX + oldTextSize * 0.4f);
				int ay = (int)(cell.y * scale + originY + oldTextSize * 0.9f);
				int color = paint.getColor();
				Paint.Style style = paint.getStyle();
				// The text bounds are relative to the baseline, so they are shifted to the label
				// position and padded by 0.2 text sizes.
				Rect bounds = new Rect();
				paint.getTextBounds(address, 0, address.length(), bounds);
				float x1 = bounds.left + ax - offset;
				float y1 = bounds.top + ay - offset;
				float x2 = bounds.right + ax + offset;
				float y2 = bounds.bottom + ay + offset;

				paint.setColor(Color.rgb(251, 155, 39));
				paint.setStyle(Paint.Style.FILL_AND_STROKE);

				canvas.drawRect(x1, y1, x2, y2, paint);

				paint.setColor(Color.BLACK);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(x1, y1, x2, y2, paint);

				paint.setColor(Color.BLACK);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawText(address, ax, ay, paint);

				paint.setColor(color);
				paint.setStyle(style);
				paint.setTextSize(oldTextSize);
			}
		}
	}
	
	// 셀의 비트맵을 그린다
	public final void drawCellImage(Canvas canvas, float scale, float originX, float originY, LayoutCell cell) {
		// Util.loadImage sizes the bitmap from the cell's minimum size and uses the shared cache;
		// without a bitmap nothing is drawn.
		Bitmap unscaled = Util.loadImage(getResources(), imageDir, bitmapCache, cell.value, 
				(int)cell.minWidth, (int)cell.minHeight);
		if (unscaled == null) {
			return;
		}
		int pixelWidth = unscaled.getWidth();
		int pixelHeight = unscaled.getHeight();
		float cellWidth = cell.width * scale - 4.0f;
		float aspectX = cellWidth / (float)pixelWidth;
		float cellHeight = cell.height * scale - 4.0f;
		float aspectY = cellHeight / (float)pixelHeight;
		// The bitmap is fitted inside the cell less 2 pixels on each side with its proportions
		// kept; e.g. 200x100 pixels in a 104x104 cell gives factors 0.5 and 1.0, so it is drawn at
		// 100x50.
		float aspectFactor = Math.min(aspectX, aspectY);
		int scaledWidth = (int)(pixelWidth * aspectFactor);
		int scaledHeight = (int)(pixelHeight * aspectFactor);
		
		// With no alignment bit the image starts at the cell's left edge.
		int left = (int)(originX + cell.x * scale);
		
		// Alignment bits are tested in order, so left wins over centre and centre over right.
		if ((cell.value.style & 4) == 4) {
			// 좌측 정렬
			left = (int)(originX + cell.x * scale);
		} else if ((cell.value.style & 8) == 8) {
			// 가운데 정렬
			left = (int)(originX + cell.x * scale + (cell.width * scale - scaledWidth) / 2f);
		} else if ((cell.value.style & 16) == 16) {
			// 우측 정렬
			left = (int)(originX + cell.x * scale + cell.width * scale - scaledWidth);
		}
		// The image is always centred vertically; in the example above the top offset is (104 -
		// 50) / 2 = 27.
		int top = (int)(originY + cell.y * scale + (cell.height * scale - scaledHeight) / 2f);
		Rect clip = new Rect(left, top, left + scaledWidth, top + scaledHeight);
		// A null source rectangle draws the whole bitmap scaled into the destination rectangle.
		canvas.drawBitmap(unscaled, null, clip,  null);
	}
}
