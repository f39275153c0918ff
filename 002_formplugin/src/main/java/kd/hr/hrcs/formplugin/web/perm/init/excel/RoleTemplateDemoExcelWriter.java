/*
 * Builds the demo workbook for role initialization, one sheet per public add...Sheet method, using
 * the inherited workbook wrapper wb and style factory styles. Each sheet method writes a notice
 * row and header, then fills the body from one demo HR entity queried without a filter and ordered
 * by sceneid, then index. Every sheet puts the scene name and description in columns 0 and 1, and
 * most merge those cells over a scene's rows. The role sheet's header returns a map from column
 * keys to column indexes, which the body and width settings look up. The function-item sheet pulls
 * role numbers and names from the role sheet by formulas, and allFunMap turns bucafuncname values
 * into display text.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * The parent class supplies wb, styles, the addCellRegion and addMergedRegionWithWhiteBorder
 * helpers, getOriginalFont and the add...HeaderCol methods that lay out the named header columns.
 */
public class RoleTemplateDemoExcelWriter extends RoleTemplateExcelWriter{
	private static final Log LOGGER = LogFactory.getLog(RoleTemplateDemoExcelWriter.class);
	/**
     * 列宽乘以字符宽  192
     */
    private static final int COL_WIDTH_NUM = 256 * 3 / 4;
    public static final String DROP_DOWN_SHEET_PREX = "DDM_";
    /**
     * Letters indexed 0 to 25, so SOURCES[d] is the letter for a zero-based base-26 digit d in
     * getColumnLabel.
     */
    private static final String[] SOURCES = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    /**
     * Lookup from a record's bucafuncname to the text written in the function column of the
     * function-item, dimension and data-range sheets; a key missing from the map gives null for
     * that cell.
     */
    private Map<String, String> allFunMap;

    /**
     * The map is kept by reference, so later changes the caller makes to it show up in any sheet
     * written afterwards.
     */
    public RoleTemplateDemoExcelWriter(Map<String, String> allFunMap) {
    	this.allFunMap = allFunMap;
	}

    /**
     * 生成角色信息Sheet页
     *
     * @param sheetName
     */
    public void addRoleSheet(String sheetName) {
        // The sheet is created in the underlying XSSF workbook; POI rejects a name already used by
        // another sheet in the same workbook.
        XSSFSheet sheet = wb.getXSSFWorkbook().createSheet(sheetName);
        // The header has to run first because it returns the column map that both the body and the
        // width settings below read.
        Map<String, Integer> colIndexMap = addRoleHeaderWithIndex(sheet);
        addRoleListBody(sheet, colIndexMap);
        
        InteServiceImpl intService = new InteServiceImpl();
	    List<EnabledLang> enabledLangList = intService.getEnabledLang();
	    // Column widths for the per-language name and remark columns are set per enabled language,
	    // because the number of those columns depends on how many languages are enabled.
	    for(EnabledLang enabledLang : enabledLangList) {
	    	String number = enabledLang.getNumber();
	    	Integer nameIndex = colIndexMap.get("roleName_"+number);
	    	Integer remarkIndex = colIndexMap.get("roleRemark_"+number);
	    	// A language without a name or remark column in the map is skipped here instead of
	    	// failing on a null index.
	    	if (!ObjectUtils.isEmpty(nameIndex)) {
	    		sheet.setColumnWidth(nameIndex, 3400);
	        }
	    	if (!ObjectUtils.isEmpty(remarkIndex)) {
	    		sheet.setColumnWidth(remarkIndex, 3000);
	        }
	    	// Traditional Chinese name and remark columns still get their data from the body but
	    	// are hidden from view.
	    	if("zh_TW".equals(number)) {
	    		sheet.setColumnHidden(nameIndex, true);
	    		sheet.setColumnHidden(remarkIndex, true);
	    	}
	    }

        
        // Widths are in 1/256 of a character, so 2000 is about 7.8 characters for the scene column
        // and 7000 about 27 for the description column.
        sheet.setColumnWidth(0, 2000);
        sheet.setColumnWidth(1, 7000);
        // These keys must be in the map returned by addRoleHeaderCol; a missing key would unbox
        // null and throw NullPointerException.
        sheet.setColumnWidth(colIndexMap.get("roleProperty"), 3300);
        sheet.setColumnWidth(colIndexMap.get("roleCBisIntersection"), 6300);
        sheet.setColumnWidth(colIndexMap.get("useScope"), 1400);
        sheet.setColumnWidth(colIndexMap.get("createAdminGrpNumber"), 2000);
        sheet.setColumnWidth(colIndexMap.get("createAdminGrpName"), 2100);
        sheet.setColumnWidth(colIndexMap.get("openRangeWithView"), 5500);
        sheet.setColumnWidth(colIndexMap.get("openRangeWithEdit"), 5000);

        // Zoom is a percentage, so the sheet opens at 80 percent.
        sheet.setZoom(80);
    }

  /**
   * Lays out the role sheet header: the notice at row 0, column 0, scene and description headers
   * merged over rows 2 to 4, and the remaining columns from row 1, column 2 via addRoleHeaderCol.
   * Because the header occupies rows 2 to 4, the body starts at row 5.
   */
  private Map<String, Integer> addRoleHeaderWithIndex(XSSFSheet sheet) {
	    LOGGER.info("Begin  addRoleHeader.");
	    addCellRegionWithWhiteBorder(sheet, 0, 0, styles.getTitleStyle(), ResManager.loadKDString("注意事项：1、页签名称不允许修改；2、标*的记录为必填项；3、灰色列为系统自动加载数据不允许调整；4、请按角色勾选功能权限项；5、当调整了《角色基本信息》后，请检查当前页签的角色与对应的功能权限项是否正确", "RoleTemplateExcelWriter_21", "hrmp-hrcs-formplugin"));

	    CellStyle centerCellStyle = styles.getTitleStyle("header-center");
	    // Rows 2 to 4 are merged so these two headers span the same three header rows as the
	    // columns added by addRoleHeaderCol.
	    addMergedRegionWithWhiteBorder(sheet, 2, 4, 0, 0, centerCellStyle, ResManager.loadKDString("场景", "PermSheetHelper_52", "hrmp-hrcs-formplugin"));
	    addMergedRegionWithWhiteBorder(sheet, 2, 4, 1, 1, centerCellStyle, ResManager.loadKDString("场景说明", "PermSheetHelper_53", "hrmp-hrcs-formplugin"));

	    int startRow= 1;
	    int startCol = 2;
	    Map<String, Integer> colIndexMap = addRoleHeaderCol(sheet, startRow, startCol);

	    // Overwrites any roleNumber entry from addRoleHeaderCol so the role number always sits at
	    // the first column after the scene columns, column 2 (letter C).
	    colIndexMap.put("roleNumber", startCol);
	    return colIndexMap;
   }

    private void addRoleListBody(XSSFSheet sheet, Map<String, Integer> colIndexMap) {
	  // An empty filter array selects every demo role record, and the sort order keeps the records
	  // of one scene together in index order.
	  HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_roleinitdemo_role");
	  DynamicObject[] items = serviceHelper.query("sceneid,scenename,scenedesc,index,rolenumber,rolename," +
			  "rolegroupnumber,rolegroupname,roleproperty,rolecbisintersection,admingroupnumber,admingroupname,usescope,publicscopeview,publicscopeedit," +
			  "roleremark", new QFilter[]{}, "sceneid,index");
	  scene(sheet, items, colIndexMap);
    }


	/**
	 * Writes one row per demo role record, starting at row 5, and looks up each value's column
	 * through colIndexMap. It then merges rows 5 and 6 of the scene columns with the first
	 * record's scene name and description. Those two rows are fixed and do not depend on how many
	 * records came back.
	 */
	private void scene(XSSFSheet sheet, DynamicObject[] items, Map<String, Integer> colIndexMap) {
		CellStyle commonCellStyle1 = styles.getTextStyle("body-common1");
		commonCellStyle1.setWrapText(true);

		// Row 5 is the first row after the three header rows 2 to 4.
		int rowIndex = 5;
		InteServiceImpl intService = new InteServiceImpl();
	    List<EnabledLang> enabledLangList = intService.getEnabledLang();
	    // The hrcs_role metadata supplies the combo fields whose option text replaces the stored
	    // property, intersection and scope values below.
	    MainEntityType mainType = MetadataServiceHelper.getDataEntityType("hrcs_role");
	    String scenename = "";
	    String scenedesc = "";
	    
		for (DynamicObject item : items) {
			sheet.createRow(rowIndex).setRowStyle(commonCellStyle1);
			addCellRegion(sheet, rowIndex, 0, commonCellStyle1, item.getString("scenename"));
			addCellRegion(sheet, rowIndex, 1, commonCellStyle1, item.getString("scenedesc"));
			// Only the first record, at row 5, sets the scene text used by the merge after the
			// loop.
			if(rowIndex == 5) {
				scenename = item.getString("scenename");
				scenedesc = item.getString("scenedesc");
			}
			// Each enabled language needs roleName_ and roleRemark_ entries in colIndexMap;
			// otherwise the column index unboxes null and throws.
			for(EnabledLang enabledLang:enabledLangList) {
				String number = enabledLang.getNumber();
				// rolename and roleremark are multilingual values, so get(number) picks the text
				// for this language code, for example zh_CN.
				addCellRegion(sheet, rowIndex,  colIndexMap.get("roleName_"+number), commonCellStyle1, ((OrmLocaleValue)item.get("rolename")).get(number));
				addCellRegion(sheet, rowIndex,  colIndexMap.get("roleRemark_"+number), commonCellStyle1, ((OrmLocaleValue)item.get("roleremark")).get(number));
			}
			addCellRegion(sheet, rowIndex,  colIndexMap.get("roleNumber"), commonCellStyle1, item.getString("rolenumber"));
			addCellRegion(sheet, rowIndex,  colIndexMap.get("roleGroupNumber"), commonCellStyle1, item.getString("rolegroupnumber"));
            addCellRegion(sheet, rowIndex,  colIndexMap.get("roleGroupName"), commonCellStyle1, item.getString("rolegroupname"));
            // getItemByName is given the stored roleproperty value of the record and returns the
            // text of the matching option on hrcs_role's property combo field; the next two lines
            // do the same for isintersection and usescope.
            addCellRegion(sheet, rowIndex,  colIndexMap.get("roleProperty"), commonCellStyle1, ((ComboProp)mainType.getAllFields().get("property")).getItemByName(item.getString("roleproperty")));
            addCellRegion(sheet, rowIndex,  colIndexMap.get("roleCBisIntersection"), commonCellStyle1, ((ComboProp)mainType.getAllFields().get("isintersection")).getItemByName(item.getString("rolecbisintersection")));
            addCellRegion(sheet, rowIndex,  colIndexMap.get("useScope"), commonCellStyle1, ((ComboProp)mainType.getAllFields().get("usescope")).getItemByName(item.getString("usescope")));
            addCellRegion(sheet, rowIndex,  colIndexMap.get("createAdminGrpNumber"), commonCellStyle1, item.getString("admingroupnumber"));
            addCellRegion(sheet, rowIndex,  colIndexMap.get("createAdminGrpName"), commonCellStyle1, item.getString("admingroupname"));
            addCellRegion(sheet, rowIndex,  colIndexMap.get("openRangeWithView"), commonCellStyle1, item.getString("publicscopeview"));
            addCellRegion(sheet, rowIndex,  colIndexMap.get("openRangeWithEdit"), commonCellStyle1, item.getString("publicscopeedit"));
	        // Each record takes exactly one row, so n records fill rows 5 to 5 + n - 1.
	        rowIndex++;
		}
		
		// Merging over rows 5 and 6 leaves the cells of row 6 written by the loop hidden behind
		// the merged region's first cell.
		addMergedRegionWithWhiteBorder(sheet, 5, 6, 0, 0, commonCellStyle1, scenename);
		Cell cell1 = addMergedRegionWithWhiteBorder(sheet, 5, 6, 1, 1, commonCellStyle1, scenedesc);
		Row row = cell1.getRow();
        // Row heights are in 1/20 of a point, so 800 makes row 5 40 points high so that the
        // wrapped scene description fits.
        row.setHeight((short)800);//设置行高
	}
	
	
	
	/**
	 * Estimates how tall a cell's row must be for its text and resizes it. It takes the cell width
	 * from getCellInfo, summed over a merged region, and counts bytes times 2 times 256 as the
	 * text width. Width over cell width gives the line count, at least 1, and times the font
	 * height in 1/20 point gives the needed height. Example: 10 bytes in a 2560-wide cell needs 2
	 * lines; an 11-point font (220) gives 440. Against a 300-high row, 440 / 2.25 rounds up to
	 * 196, which is not above 300, so the row keeps its height.
	 */
	public static void calcAndSetRowHeigt(Cell cell) {  
        String cellContent = getCellContentAsString( cell );  
  
        // Cells whose text is empty, and cells holding formulas or blanks (which read as ""),
        // leave the row untouched.
        if( null == cellContent || "".equals(cellContent) ){  
            return;  
        }  
  
        Row row = cell.getRow();  
        double maxHeight = row.getHeight();  
  
        Map<String,Object> cellInfoMap = getCellInfo(cell);  
        Integer cellWidth = (Integer)cellInfoMap.get("width");
        Integer cellHeight = (Integer)cellInfoMap.get("height");
        if( cellHeight > maxHeight ){  
            maxHeight = cellHeight;  
        }  
  
        // The cast requires a cell from an XSSF workbook; a cell from an HSSF workbook would throw
        // ClassCastException here.
        XSSFCellStyle cellstyle = (XSSFCellStyle)cell.getCellStyle();  
        XSSFFont font = cellstyle.getFont();  
        short fontHeight = font.getFontHeight();
        
        // 计算单元格中字符占用的单位宽度
        double cellContentWidth = cellContent.getBytes().length * 2 * 256;
        // 计算字符占用的行数
        double stringNeedsRows = cellContentWidth/ cellWidth;  
        if( stringNeedsRows < 1 ){  
            stringNeedsRows = 1;  
        }  
        
        double stringNeedsHeight = (fontHeight)*stringNeedsRows;  
        
        if(stringNeedsHeight>maxHeight){  
            // The division by 2.25 scales the font-based estimate back before comparing it to the
            // row height; the result is rounded up to whole units.
            maxHeight = stringNeedsHeight/2.25; 
            maxHeight = Math.ceil(maxHeight);  
  
            Boolean isPartOfRowsRegion = (Boolean)cellInfoMap.get("isPartOfRowsRegion");  
            if( isPartOfRowsRegion ){  
                Integer firstRow = (Integer)cellInfoMap.get("firstRow");  
                Integer lastRow = (Integer)cellInfoMap.get("lastRow");  
  
                // The extra height is spread evenly over the merged rows. For example, a target of
                // 900 against a current region height of 600 over rows 4 to 5 adds 150 to each
                // row. Every row in the region must already exist, or getRow returns null.
                double addHeight = ( maxHeight - cellHeight )/( lastRow-firstRow+1 );  
                for( int i = firstRow ; i <= lastRow ; i++ ){  
                    double rowsRegionHeight = row.getSheet().getRow(i).getHeight() + addHeight;  
                    row.getSheet().getRow(i).setHeight( (short)rowsRegionHeight );  
                }  
            }else{  
                // A single row only grows here; it is never shrunk in this branch.
                if( maxHeight > cell.getRow().getHeight() ){  
                    row.setHeight( (short)maxHeight );  
                }  
            }  
  
        }else{  
            // When the estimate does not exceed the current height, the row is set to the estimate
            // itself, so this branch can also make the row shorter.
            row.setHeight( (short)stringNeedsHeight);  
        }  
    }  
  
    /**
     * Reports the size of the area the cell shows in: the first merged region that contains the
     * cell, or the cell alone. The map holds the region bounds, the summed width in 1/256
     * character, the summed height in 1/20 point, and whether the region spans more than one row.
     */
    private static Map<String,Object> getCellInfo(Cell cell) {  
        Sheet sheet = cell.getSheet();  
        int rowIndex = cell.getRowIndex();  
        int columnIndex = cell.getColumnIndex();  
  
        boolean isPartOfRegion = false;  
        int firstColumn = 0;  
        int lastColumn = 0;  
        int firstRow = 0;  
        int lastRow = 0;  
  
        int sheetmergerCount = sheet.getNumMergedRegions();  
        // The scan stops at the first region that contains the cell. If none matches, the bounds
        // left in the locals are those of the last region checked, or all zero with no regions.
        // Callers should read them only when isPartOfRowsRegion is true.
        for (int i = 0; i < sheetmergerCount; i++) {  
            CellRangeAddress ca = sheet.getMergedRegion(i);  
            firstColumn = ca.getFirstColumn();  
            lastColumn = ca.getLastColumn();  
            firstRow = ca.getFirstRow();  
            lastRow = ca.getLastRow();  
  
            if (rowIndex >= firstRow && rowIndex <= lastRow) {  
                if (columnIndex >= firstColumn && columnIndex <= lastColumn) {  
                    isPartOfRegion = true;  
                    break;  
                }  
            }  
        }  
  
        Map<String,Object> map = new HashMap<String,Object>();  
        Integer width = 0;  
        Integer height = 0;  
        boolean isPartOfRowsRegion = false;  
  
        if( isPartOfRegion ){  
            // Widths of all columns and heights of all rows in the region are added up, so every
            // row of the region must exist in the sheet.
            for(int i=firstColumn;i<=lastColumn;i++){  
                width += sheet.getColumnWidth(i);  
            }  
            for(int i=firstRow;i<=lastRow;i++){  
                height += sheet.getRow(i).getHeight();  
            }  
            if( lastRow > firstRow){  
                isPartOfRowsRegion = true;  
            }  
        }else{  
            // A plain cell uses its own column width and row height.
            width = sheet.getColumnWidth( columnIndex );  
            height += cell.getRow().getHeight();  
        }  
  
        map.put("firstRow", firstRow);  
        map.put("lastRow", lastRow);  
        map.put("firstColumn", firstColumn);  
        map.put("lastColumn", lastColumn);  
        map.put("width", width);  
        map.put("height", height);  
        map.put("isPartOfRowsRegion", isPartOfRowsRegion);  
  
        return map;  
    }  
  
    /**
     * Turns a cell value into text for the length estimate. A null cell gives "", and so do
     * formula, blank and error cells.
     */
    private static String getCellContentAsString(Cell cell) {  
        if( null == cell ){  
            return "";  
        }  
        CellType columnType = cell.getCellType();  
        String result = "";  
        switch ( columnType ){  
            case NUMERIC:  
                String s = String.valueOf(cell.getNumericCellValue());  
                // Whole numbers drop their trailing ".0", so 3.0 becomes "3", while 3.5 and 1.0E10
                // are left as they are.
                if( s!= null && s.endsWith(".0") ){  
                    s = s.substring(0,s.length() -2 );  
                }  
                result = s;  
                break;  
            case STRING:  
                result = String.valueOf(cell.getStringCellValue());  
                break;  
            case BOOLEAN:  
                result = String.valueOf(cell.getBooleanCellValue());  
                break;
            default:
                break;
        }  
        return result;  
    }  
    /**
     * Creates the function-permission sheet: a header over rows 0 to 3, body rows from row 4, and
     * widths for the scene, description, function and four role columns 11 to 14.
     */
    public void addFunctionItemSheet(String sheetName) {
        XSSFSheet sheet = wb.getXSSFWorkbook().createSheet(sheetName);
        addFunctionItemHeader(sheet);
        addFunctionItemBody(sheet);
        sheet.createFreezePane(11, 4); //冻结前11列和前4行
        
        sheet.setColumnWidth(1, 8000);
        sheet.setColumnWidth(3, 3000);
        sheet.setColumnWidth(5, 3000);
        sheet.setColumnWidth(9, 4500);
        // Column 10 holds the dimension text with red rich-text fragments, so it gets the widest
        // data column at 10000, about 39 characters.
        sheet.setColumnWidth(10, 10000);
        sheet.setColumnWidth(11, 3400);
        sheet.setColumnWidth(12, 3400);
        sheet.setColumnWidth(13, 3400);
        sheet.setColumnWidth(14, 3400);

        sheet.setZoom(80);
    }

    /**
     * Builds the function-item header over rows 0 to 3 and adds formula cells in rows 2 and 3 that
     * pull role numbers and first role names from the role sheet, which ties this sheet to that
     * sheet's layout and name.
     */
    @Override
    public void addFunctionItemHeader(XSSFSheet sheet) {

        addCellRegionWithWhiteBorder(sheet, 0, 0, styles.getTitleStyle(), ResManager.loadKDString("注意事项：1、页签名称不允许修改；2、标*的记录为必填项；3、灰色列为系统自动加载数据不允许调整；4、请按角色勾选功能权限项；5、当调整了《角色基本信息》后，请检查当前页签的角色与对应的功能权限项是否正确", "RoleTemplateExcelWriter_21", "hrmp-hrcs-formplugin"));

        CellStyle centerCellStyle = styles.getTitleStyle("header-center");
        
        // This header spans only rows 2 and 3, unlike the three-row role header, which is why the
        // body starts at row 4.
        addMergedRegionWithWhiteBorder(sheet, 2, 3, 0, 0, centerCellStyle, ResManager.loadKDString("场景", "PermSheetHelper_52", "hrmp-hrcs-formplugin"));
        addMergedRegionWithWhiteBorder(sheet, 2, 3, 1, 1, centerCellStyle, ResManager.loadKDString("场景说明", "PermSheetHelper_53", "hrmp-hrcs-formplugin"));

        int startRow= 1;
	    int startCol = 2;
        addFunctionItemHeaderCol(sheet,startRow, startCol);

        // The formulas only resolve if the role sheet was created under exactly this localized
        // name, so the caller must pass the same string to addRoleSheet.
        String roleSheetName = ResManager.loadKDString("角色基本信息", "PermSheetHelper_91", "hrmp-hrcs-formplugin");
        // Apostrophes inside the name are doubled, as sheet references require, so a name such as
        // a'b becomes 'a''b' in the formula.
        String roleSheetRef = "'" + roleSheetName.replace("'", "''") + "'";
	    // Writes i = 8..11 into columns 11 to 14, which are the first four columns to the right of
	    // the frozen panes. Each cell copies a value from the role sheet with a formula. Row 2
	    // takes column C, which is the role number, and row 3 takes column D, which is the first
	    // role name. Both are read from 1-based rows 6 to 9, the first four data rows of that
	    // sheet. For example, i = 8 gives column 11 with the formula
	    // IF(COUNTBLANK('sheet'!C6),"",TRANSPOSE('sheet'!C6)).
	    for(int i = 8; i < 12;i++) {
	    	Cell firstRowCell = addCellRegion(sheet, 2, i+3);
	    	firstRowCell.setCellStyle(centerCellStyle);
	    	firstRowCell.setCellType(CellType.STRING);
            // The role sheet name is placed in the formula in single quotes, so localized names
            // with spaces or other special characters are referenced correctly.
            String firstRowFormula = "IF(COUNTBLANK(" + roleSheetRef + "!C" + (i-2) + "),\"\",TRANSPOSE(" + roleSheetRef + "!C" + (i-2) + "))";
            firstRowCell.setCellFormula(firstRowFormula);

            Cell secondRowCell = addCellRegion(sheet, 3, i+3);
            secondRowCell.setCellStyle(centerCellStyle);
            secondRowCell.setCellType(CellType.STRING);
            String secondRowFormula = "IF(COUNTBLANK(" + roleSheetRef + "!D" + (i-2) + "),\"\",TRANSPOSE(" + roleSheetRef + "!D" + (i-2) + "))";
            secondRowCell.setCellFormula(secondRowFormula);
	    }
    }

    /**
     * 写入角色功能权限项Sheet页数据
     * @param sheet
     */
    public void addFunctionItemBody(XSSFSheet sheet) {
    	// Writes function-item rows from row 4, one per entry of each scene's entry collection.
    	// Scenes with no entries are skipped, and the scene columns are merged over the rows of
    	// that scene's entries. Data columns run from 2 to 14 in a fixed order. Columns 11 to 14
    	// sit under the four formula-driven role headers, so the values in those columns line up
    	// with the first four roles of the role sheet.
    	CellStyle commonCellStyle = styles.getTextStyle("body-common1");
    	commonCellStyle.setWrapText(false);
    	HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_roleinitdemo_fc");
  	  	DynamicObject[] items = serviceHelper.query("sceneid,scenename,scenedesc,index,entryentity.cloudnum,entryentity.cloudname,"+
  		"entryentity.appnum,entryentity.appname,entryentity.entitynum,entryentity.entityname,entryentity.bucafuncname,entryentity.dimname," +
		"entryentity.name,entryentity.payroll_01,entryentity.payroll_02,entryentity.payroll_03,entryentity.ch_020", new QFilter[]{}, "sceneid,index");
		
		
		int rowIndex = 4;
		for (DynamicObject item : items) {
			DynamicObjectCollection entryentity = item.getDynamicObjectCollection("entryentity");
			// Skipping empty scenes keeps the merge below from being given an end row before its
			// start row.
			if(entryentity.isEmpty()) {
				continue;
			}
			
			// The last row of the scene's block; for example, starting at row 4 with 3 entries, it
			// is 4 + 3 - 1 = 6, so rows 4 to 6 are merged.
			int size = entryentity.size() + rowIndex - 1;
			addMergedRegionWithWhiteBorder(sheet, rowIndex, size, 0, 0, commonCellStyle, item.getString("scenename"));
			// A line break is inserted before each "1、" and "2、" marker, so numbered points in the
			// description start on their own lines; for example, "X1、a2、b" becomes "X", "1、a",
			// "2、b".
			addMergedRegionWithWhiteBorder(sheet, rowIndex, size, 1, 1, commonCellStyle, item.getString("scenedesc").replaceAll("1、","\n1、").replaceAll("2、","\n2、"));
			// A new font object is added to the workbook for each non-empty scene and shared by
			// all rich-text cells of that scene.
			Font redFont = sheet.getWorkbook().createFont();
	        redFont.setColor(IndexedColors.RED.getIndex()); //将字体设置为“红色”
	        redFont.setBold(false);//不加粗
			for(DynamicObject dynamicObject : entryentity) {
				int colIndex = 2;
				addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, dynamicObject.getString("cloudnum"));
				addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, dynamicObject.getString("cloudname"));
				addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, dynamicObject.getString("appnum"));
				addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, dynamicObject.getString("appname"));
				addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, dynamicObject.getString("entitynum"));
				addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, dynamicObject.getString("entityname"));
				addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, dynamicObject.getString("name"));
				addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, allFunMap.get(dynamicObject.getString("bucafuncname")));

				String dimname = dynamicObject.getString("dimname");
				// These are absolute sheet rows, so the red highlighting depends on the demo
				// data's order and entry counts. applyFont takes a start offset and an end offset
				// that is not included; for example, (8, 13) colors characters 8 to 12 of dimname.
				if(rowIndex == 7 || rowIndex == 8 || rowIndex == 9 || rowIndex == 10 || rowIndex == 11) {
					// Setting the size changes the shared font object, so any cell of the same
					// scene that later uses redFont also renders at 12 points.
					redFont.setFontHeightInPoints((short)12); //设置字体为12号
					XSSFRichTextString xssfRichTextString = new XSSFRichTextString(dimname);
					xssfRichTextString.applyFont(8, 13, redFont);
					xssfRichTextString.applyFont(14, 20, getOriginalFont());
					// The cell is written with plain text first to get the common style, then its
					// value is replaced by the rich text so the colored runs show.
					Cell dimCell = addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, dimname);
					dimCell.setCellValue(xssfRichTextString);
				}else if(rowIndex== 13 || rowIndex == 14 || rowIndex == 15 || rowIndex == 16 || rowIndex == 17) {
					XSSFRichTextString xssfRichTextString = new XSSFRichTextString(dimname);
					xssfRichTextString.applyFont(0, 7, redFont);
					xssfRichTextString.applyFont(8, 11, getOriginalFont());
					Cell dimCell = addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, dimname);
					dimCell.setCellValue(xssfRichTextString);
				} else {
					addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, dimname);
				}
				
				
				// From column 11 on, the order is payroll_01, ch_020, payroll_02, payroll_03,
				// matching the four role header columns 11 to 14.
				addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle,  dynamicObject.getString("payroll_01"));
				
				addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle,  dynamicObject.getString("ch_020"));
				addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle,  dynamicObject.getString("payroll_02"));
				addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle,  dynamicObject.getString("payroll_03"));
				rowIndex ++ ;
			}
		}
    	
    }
    
    /**
     * Creates the dimension sheet: a header over rows 0 to 3 with four dimension columns 5 to 8
     * under one merged group header, and body rows from row 4.
     */
    public void addDimSheet(String sheetName) {
        XSSFSheet sheet = wb.getXSSFWorkbook().createSheet(sheetName);
        addDimHeader(sheet);
        addDimBody(sheet);
        sheet.setColumnWidth(1, 8000);
        sheet.setColumnWidth(3, 3500);
        sheet.setColumnWidth(4, 3500);
        sheet.setZoom(80);
    }

    /**
     * Writes the notice, the scene headers merged over rows 2 and 3, and the parent's header
     * columns from column 2. It then puts the four dimension headers in row 3, columns 5 to 8,
     * under a group header merged across row 2, columns 5 to 8, with a tip.
     */
    public void addDimHeader(XSSFSheet sheet) {
        addCellRegionWithWhiteBorder(sheet, 0, 0, styles.getTitleStyle(), ResManager.loadKDString("注意事项：1、页签名称不允许修改；2、标*的记录为必填项；3、不允许调整维度列；4、勾选当前角色需要控权的维度；5、鼠标移到标题行可查看字段录入要求", "RoleTemplateExcelWriter_34", "hrmp-hrcs-formplugin"));

        CellStyle centerCellStyle = styles.getTitleStyle("header-center");

        addMergedRegionWithWhiteBorder(sheet, 2, 3, 0, 0, centerCellStyle, ResManager.loadKDString("场景", "PermSheetHelper_52", "hrmp-hrcs-formplugin"));
        addMergedRegionWithWhiteBorder(sheet, 2, 3, 1, 1, centerCellStyle, ResManager.loadKDString("场景说明", "PermSheetHelper_53", "hrmp-hrcs-formplugin"));
        centerCellStyle.setWrapText(true);
        int startRow= 1;
        int startCol = 2;
        addDimHeaderCol(sheet,startRow, startCol);
        
        String content = ResManager.loadKDString("行政类组织团队","RoleDemoExcelWriter_43","hrmp-hrcs-formplugin");
        addCellRegionWithWhiteBorder(sheet, 3, 5, centerCellStyle, content);
        // Each dimension column's width is the header text's byte length times COL_WIDTH_NUM (192,
        // three quarters of one character unit). In UTF-8, a 6-character Chinese header is 18
        // bytes, giving 18 * 192 = 3456.
        sheet.setColumnWidth(5, content.getBytes().length*COL_WIDTH_NUM);
        content = ResManager.loadKDString("薪资核算组","RoleDemoExcelWriter_44","hrmp-hrcs-formplugin");
        addCellRegionWithWhiteBorder(sheet, 3, 6, centerCellStyle, content);
        sheet.setColumnWidth(6, content.getBytes().length*COL_WIDTH_NUM);
        content = ResManager.loadKDString("业务数据模板","RoleDemoExcelWriter_45","hrmp-hrcs-formplugin");
        addCellRegionWithWhiteBorder(sheet, 3, 7, centerCellStyle, content);
        sheet.setColumnWidth(7, content.getBytes().length*COL_WIDTH_NUM);
        content = ResManager.loadKDString("国家地区","RoleDemoExcelWriter_46","hrmp-hrcs-formplugin");
        addCellRegionWithWhiteBorder(sheet, 3, 8, centerCellStyle, content);
        sheet.setColumnWidth(8, content.getBytes().length*COL_WIDTH_NUM);
        
        content = ResManager.loadKDString("角色维度","RoleTemplateExcelWriter_39","hrmp-hrcs-formplugin");
        String tip = ResManager.loadKDString("可根据《角色功能权限》页签获取色职能下的维度","RoleTemplateExcelWriter_40","hrmp-hrcs-formplugin");
        // The group header is written after the four sub-headers and covers columns 5 to 8 of row
        // 2 only, leaving row 3 for the individual dimension names.
        addMergedRegionWithWhiteBorder(sheet, 2, 2, 5, 8, centerCellStyle, content, tip);
    }
    
    /**
     * Writes dimension rows from row 4 in the same scene-block pattern as the function-item body,
     * one row per entry with role number, role name, function text and four dimension values in
     * columns 2 to 8.
     */
    private void addDimBody(XSSFSheet sheet) {
    	
    	CellStyle commonCellStyle = styles.getTextStyle("body-common1");
    	commonCellStyle.setWrapText(false);
    	HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_roleinitdemo_dim");
  	  	DynamicObject[] items = serviceHelper.query("sceneid,scenename,scenedesc,index,entryentity.rolenumber,entryentity.rolename,"+
  		"entryentity.bucafuncname,entryentity.adminorg,entryentity.salarygroup,entryentity.servicetpl,entryentity.countryarea", new QFilter[]{}, "sceneid,index");
		
		
		int rowIndex = 4;
		int startIndex = rowIndex;
		for (DynamicObject item : items) {
			DynamicObjectCollection entryentity = item.getDynamicObjectCollection("entryentity");
			if(entryentity.isEmpty()) {
				continue;
			}
			
			// Last row of this scene's block; for example, starting at row 4 with 2 entries gives
			// rows 4 to 5.
			int size = entryentity.size() + rowIndex - 1;
			addMergedRegionWithWhiteBorder(sheet, rowIndex, size, 0, 0, commonCellStyle, item.getString("scenename"));
			Cell cell1 = addMergedRegionWithWhiteBorder(sheet, rowIndex, size, 1, 1, commonCellStyle, item.getString("scenedesc"));
			Row row = cell1.getRow();
	        // 1100 in 1/20 point is 55 points, applied to the first row of each scene block so the
	        // description has room.
	        row.setHeight((short)1100);//设置行高
			for(DynamicObject dynamicObject : entryentity) {
				int colIndex = 2;
				addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, dynamicObject.getString("rolenumber"));
				addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, dynamicObject.getString("rolename"));
				addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle, allFunMap.get(dynamicObject.getString("bucafuncname")));

				addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle,  dynamicObject.getString("adminorg"));
				addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle,  dynamicObject.getString("salarygroup"));
				addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle,  dynamicObject.getString("servicetpl"));
				addCellRegion(sheet, rowIndex, colIndex++, commonCellStyle,  dynamicObject.getString("countryarea"));
				rowIndex ++ ;
			}
		}
	}


	/**
	 * Creates the data-range sheet with a header over rows 0 to 4 and one body row per record from
	 * row 5; the header method here ignores its role argument, so null is passed.
	 */
	public void addDataRangeSheet(String sheetName) {
        XSSFSheet sheet = wb.getXSSFWorkbook().createSheet(sheetName);
        addDataRangeHeader(sheet, null);
        addDataRangeBody(sheet);
        sheet.setColumnWidth(1, 8000);
        sheet.setColumnWidth(3, 3500);
        sheet.setColumnWidth(4, 3500);
        sheet.setColumnWidth(5, 5000);
        sheet.setColumnWidth(6, 4000);
        sheet.setColumnWidth(8, 5000);
        sheet.setZoom(80);
    }

    /**
     * Lays out a three-row header: role dimension group in row 2, columns 6 to 10; an organization
     * group in row 3, columns 6 to 7, with two sub-headers in row 4; and three single headers
     * merged over rows 3 and 4. It always returns 0.
     */
    @Override
    public int addDataRangeHeader(XSSFSheet sheet, RoleExcel roleExcel) {
        addCellRegionWithWhiteBorder(sheet, 0, 0, styles.getTitleStyle(),
                ResManager.loadKDString("注意事项：1、页签名称不允许修改；2、标*的记录为必填项；3、鼠标移到标题行可查看字段录入要求",
                        "RoleTemplateExcelWriter_41", "hrmp-hrcs-formplugin"));
        CellStyle centerCellStyle = styles.getTitleStyle("header-center");
        centerCellStyle.setWrapText(true);
        addMergedRegionWithWhiteBorder(sheet, 2, 4, 0, 0, centerCellStyle, ResManager.loadKDString("场景", "PermSheetHelper_52", "hrmp-hrcs-formplugin"));
        addMergedRegionWithWhiteBorder(sheet, 2, 4, 1, 1, centerCellStyle, ResManager.loadKDString("场景说明", "PermSheetHelper_53", "hrmp-hrcs-formplugin"));
        
        int startRow= 1;
        int startCol = 2;
        addDataRangeHeaderCol(sheet,startRow, startCol);

        String content = ResManager.loadKDString("行政类组织团队","RoleDemoExcelWriter_43","hrmp-hrcs-formplugin");
        // The organization group spans columns 6 and 7 in row 3 so that its two sub-headers can
        // sit below it in row 4.
        addMergedRegionWithWhiteBorder(sheet, 3, 3, 6, 7, centerCellStyle, content);
        
        content = ResManager.loadKDString("行政架构","RoleDemoExcelWriter_47","hrmp-hrcs-formplugin");
        addCellRegionWithWhiteBorder(sheet, 4, 6, centerCellStyle, content);
        // Widths follow the header byte length times 192, the same rule as the dimension sheet.
        sheet.setColumnWidth(6, content.getBytes().length*COL_WIDTH_NUM);
        content = ResManager.loadKDString("项目架构","RoleDemoExcelWriter_48","hrmp-hrcs-formplugin");
        addCellRegionWithWhiteBorder(sheet, 4, 7, centerCellStyle, content);
        sheet.setColumnWidth(7, content.getBytes().length*COL_WIDTH_NUM);
        
        content = ResManager.loadKDString("薪资核算组","RoleDemoExcelWriter_44","hrmp-hrcs-formplugin");
        addMergedRegionWithWhiteBorder(sheet, 3, 4, 8, 8, centerCellStyle, content);
        sheet.setColumnWidth(8, content.getBytes().length*COL_WIDTH_NUM);
        
        content = ResManager.loadKDString("业务数据模板","RoleDemoExcelWriter_45","hrmp-hrcs-formplugin");
        addMergedRegionWithWhiteBorder(sheet, 3, 4, 9, 9, centerCellStyle, content);
        sheet.setColumnWidth(9, content.getBytes().length*COL_WIDTH_NUM);
        content = ResManager.loadKDString("国家地区","RoleDemoExcelWriter_46","hrmp-hrcs-formplugin");
        addMergedRegionWithWhiteBorder(sheet, 3, 4, 10, 10, centerCellStyle, content);
        sheet.setColumnWidth(10, content.getBytes().length*COL_WIDTH_NUM);

        // Written last so it covers columns 6 to 10 of row 2 above all the dimension sub-headers,
        // with a tip.
        addMergedRegionWithWhiteBorder(sheet, 2, 2, 6, 10, centerCellStyle, 
        		ResManager.loadKDString("角色维度","RoleDemoExcelWriter_49","hrmp-hrcs-formplugin"),
        		ResManager.loadKDString("与《角色维度》页签标记的角色维度保持一致；","RoleDemoExcelWriter_51","hrmp-hrcs-formplugin")
        		);
        
        return 0;
    }

    /**
     * Writes one row per data-range record from row 5 into fixed columns 0 to 10. It then merges
     * the scene columns over rows 7 to 8 and 9 to 10, using the records written at rows 7 and 9.
     * Rows 5 and 6 stay unmerged, so the merges depend on the demo data's order and count.
     */
    private void addDataRangeBody(XSSFSheet sheet) {
    	CellStyle commonCellStyle = styles.getTextStyle("body-common1");
    	commonCellStyle.setWrapText(false);
    	HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_roleinitdemo_dr");
  	  	DynamicObject[] items = serviceHelper.query("sceneid,scenename,scenedesc,index,rolenumber,rolename,"+
  		"bucafuncname,orgrange,adminorg,projectteam,salarygroup,servicetpl,countryarea", new QFilter[]{}, "sceneid,index");
		
		
		int rowIndex = 5;
		
		String sen3Name = "";
		String sen3Desc = "";
		String sen4Name = "";
		String sen4Desc = "";
		for(DynamicObject item : items) {
			sheet.createRow(rowIndex).setRowStyle(commonCellStyle);
			addCellRegion(sheet, rowIndex, 0, commonCellStyle, item.getString("scenename"));
			// The same line-break insertion as on the function-item sheet puts numbered points of
			// the description on separate lines.
			addCellRegion(sheet, rowIndex, 1, commonCellStyle, item.getString("scenedesc").replaceAll("1、","\n1、").replaceAll("2、","\n2、"));
			addCellRegion(sheet, rowIndex, 2, commonCellStyle, item.getString("rolenumber"));
			addCellRegion(sheet, rowIndex, 3, commonCellStyle, item.getString("rolename"));
			addCellRegion(sheet, rowIndex, 4, commonCellStyle, allFunMap.get(item.getString("bucafuncname")));
			
			addCellRegion(sheet, rowIndex, 5, commonCellStyle, item.getString("orgrange"));
			addCellRegion(sheet, rowIndex, 6, commonCellStyle, item.getString("adminorg"));
			addCellRegion(sheet, rowIndex, 7, commonCellStyle, item.getString("projectteam"));
			addCellRegion(sheet, rowIndex, 8, commonCellStyle, item.getString("salarygroup"));
			addCellRegion(sheet, rowIndex, 9, commonCellStyle, item.getString("servicetpl"));
			addCellRegion(sheet, rowIndex, 10, commonCellStyle, item.getString("countryarea"));
			
			
			// The third and fourth records, at rows 7 and 9, supply the text for the two merged
			// scene blocks; with fewer records these stay "".
			if(rowIndex == 7) {
				sen3Name = item.getString("scenename");
				sen3Desc = item.getString("scenedesc").replaceAll("1、","\n1、").replaceAll("2、","\n2、");
			}
			if(rowIndex == 9) {
				sen4Name = item.getString("scenename");
				sen4Desc = item.getString("scenedesc").replaceAll("1、","\n1、").replaceAll("2、","\n2、");
			}
			rowIndex ++;
		}
		addMergedRegionWithWhiteBorder(sheet, 7, 8, 0, 0, commonCellStyle, sen3Name);
		// The description cell of rows 7 to 8 is kept so that its row, row 7, can be made taller
		// below.
		Cell cell2 = addMergedRegionWithWhiteBorder(sheet, 7, 8, 1, 1, commonCellStyle, sen3Desc);
		
		addMergedRegionWithWhiteBorder(sheet, 9, 10, 0, 0, commonCellStyle, sen4Name);
		addMergedRegionWithWhiteBorder(sheet, 9, 10, 1, 1, commonCellStyle, sen4Desc);
		Row row = cell2.getRow();
        // 1200 in 1/20 point is 60 points, giving row 7 room for the multi-line description.
        row.setHeight((short)1200);//设置行高
	}

    /**
     * Creates the field-permission sheet with a single header row at row 2 and body rows from row
     * 3, widening the description column to 17300, about 67 characters.
     */
    public void addFieldPermSheet(String sheetName) {
        XSSFSheet sheet = wb.getXSSFWorkbook().createSheet(sheetName);
        addFieldPermHeader(sheet);
        addFieldPermBody(sheet);
        sheet.setColumnWidth(1, 17300);
        sheet.setColumnWidth(3, 3500);
        sheet.setColumnWidth(10, 2000);
        sheet.setColumnWidth(11, 2000);
        sheet.setZoom(80);
    }

    /**
     * Writes one row per field-permission record from row 3 into columns 0 to 11 without merging
     * scenes. The read and write flags in columns 10 and 11 use a separate body-common3 style.
     */
    private void addFieldPermBody(XSSFSheet sheet) {
    	CellStyle commonCellStyle1 = styles.getTextStyle("body-common1");
    	CellStyle commonCellStyle3 = styles.getTextStyle("body-common3");
    	commonCellStyle1.setWrapText(true);
    	HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_roleinitdemo_fp");
  	  	DynamicObject[] items = serviceHelper.query("sceneid,scenename,scenedesc,index,rolenumber,rolename,"+
  		"appnumber,appname,entitynumber,entityname,propkey,propname,canread,canwrite", new QFilter[]{}, "sceneid,index");

  		int rowIndex = 3;
		// One red font is created per call and reused for all flag cells.
		Font redFont = sheet.getWorkbook().createFont();
		redFont.setColor(IndexedColors.RED.getIndex()); //将字体设置为“红色”
		for(DynamicObject item : items) {
			addCellRegion(sheet, rowIndex, 0, commonCellStyle1, item.getString("scenename"));
			addCellRegion(sheet, rowIndex, 1, commonCellStyle1, item.getString("scenedesc").replaceAll("1、","\n1、").replaceAll("2、","\n2、"));
			addCellRegion(sheet, rowIndex, 2, commonCellStyle1, item.getString("rolenumber"));
			addCellRegion(sheet, rowIndex, 3, commonCellStyle1, item.getString("rolename"));
			addCellRegion(sheet, rowIndex, 4, commonCellStyle1, item.getString("appnumber"));
			addCellRegion(sheet, rowIndex, 5, commonCellStyle1, item.getString("appname"));
			addCellRegion(sheet, rowIndex, 6, commonCellStyle1, item.getString("entitynumber"));
			addCellRegion(sheet, rowIndex, 7, commonCellStyle1, item.getString("entityname"));
			addCellRegion(sheet, rowIndex, 8, commonCellStyle1, item.getString("propkey"));
			addCellRegion(sheet, rowIndex, 9, commonCellStyle1, item.getString("propname"));
			Cell canread = addCellRegion(sheet, rowIndex, 10, commonCellStyle3, item.getString("canread"));
			Cell canwrite = addCellRegion(sheet, rowIndex, 11, commonCellStyle3, item.getString("canwrite"));
			// The font is set on the style object read back from the cell, so it reaches every
			// cell that shares that style, not just these two.
			canwrite.getCellStyle().setFont(redFont);
			canread.getCellStyle().setFont(redFont);
			rowIndex++;
		}
	}
    

	/**
	 * Unlike the other sheets, the scene headers here are single cells in row 2, matching a
	 * one-row header, so the body starts at row 3.
	 */
	private void addFieldPermHeader(XSSFSheet sheet) {
        addCellRegionWithWhiteBorder(sheet, 0, 0, styles.getTitleStyle(),
                ResManager.loadKDString("注意事项：1、页签名称不允许修改；2、标*的记录为必填项；3、鼠标移到标题行可查看字段录入要求",
                        "RoleTemplateExcelWriter_41", "hrmp-hrcs-formplugin"));
        CellStyle centerCellStyle = styles.getTitleStyle("header-center");
        centerCellStyle.setWrapText(true);
        addCellRegionWithWhiteBorder(sheet, 2, 0, centerCellStyle, ResManager.loadKDString("场景", "PermSheetHelper_52", "hrmp-hrcs-formplugin"));
        addCellRegionWithWhiteBorder(sheet, 2, 1, centerCellStyle, ResManager.loadKDString("场景说明", "PermSheetHelper_53", "hrmp-hrcs-formplugin"));

        int startRow= 1;
        int startCol = 2;
        addFieldPermHeaderCol(sheet,startRow, startCol);
        
    }

    /**
     * Adds list validations for the role property, intersection and scope columns of the role
     * sheet. The allowed values are written into the same column indexes of dropdownSheet, using
     * the column positions from colIndexMap.
     */
    private void setDropDown(XSSFSheet sheet, XSSFSheet dropdownSheet, Map<String, Integer> colIndexMap) {
        //角色属性
        List<String> rolePropValuesList = Lists.newArrayListWithExpectedSize(2);
        rolePropValuesList.add(ResManager.loadKDString("允许自定义",  "RoleDemoExcelWriter_34", "hrmp-hrcs-formplugin"));
        rolePropValuesList.add(ResManager.loadKDString("不允许自定义",  "RoleDemoExcelWriter_35", "hrmp-hrcs-formplugin"));
        createDropDownSheet(sheet, dropdownSheet, rolePropValuesList, colIndexMap.get("roleProperty"));
        //自定义范围交叉影响
        List<String> cbisValuesList = Lists.newArrayListWithExpectedSize(4);
        cbisValuesList.add(ResManager.loadKDString("受角色范围影响",  "RoleDemoExcelWriter_36", "hrmp-hrcs-formplugin"));
        cbisValuesList.add(ResManager.loadKDString("不受角色范围影响",  "RoleDemoExcelWriter_37", "hrmp-hrcs-formplugin"));
        cbisValuesList.add(ResManager.loadKDString("仅受角色数据范围影响",  "RoleDemoExcelWriter_38", "hrmp-hrcs-formplugin"));
        cbisValuesList.add(ResManager.loadKDString("仅受角色字段权限影响",  "RoleDemoExcelWriter_39", "hrmp-hrcs-formplugin"));
        createDropDownSheet(sheet, dropdownSheet, cbisValuesList, colIndexMap.get("roleCBisIntersection"));
        //公开状态
        List<String> useScopeValuesList = Lists.newArrayListWithExpectedSize(2);
        useScopeValuesList.add(ResManager.loadKDString("公开",  "RoleDemoExcelWriter_40", "hrmp-hrcs-formplugin"));
        useScopeValuesList.add(ResManager.loadKDString("私有",  "RoleDemoExcelWriter_41", "hrmp-hrcs-formplugin"));
        useScopeValuesList.add(ResManager.loadKDString("分配",  "RoleDemoExcelWriter_42", "hrmp-hrcs-formplugin"));
        // Three scope values are added to a list sized for two; the size is only an initial
        // capacity hint, and the list grows as needed.
        createDropDownSheet(sheet, dropdownSheet, useScopeValuesList, colIndexMap.get("useScope"));
    }

    /**
     * offSet下拉值所在列索引，从0开始
     * inputValuesList下拉可选的值
     * */
    private void createDropDownSheet(XSSFSheet sheet, XSSFSheet dropdownSheet, List<String> inputValuesList, int offSet) {
        if(CollectionUtils.isEmpty(inputValuesList)) {
            return;
        }
        for(int k = 0; k < inputValuesList.size(); k++ )
        {
            // Using the target column's own index in the dropdown sheet keeps lists for different
            // columns from overwriting each other.
            getRow(dropdownSheet, k).createCell(offSet).setCellValue(inputValuesList.get(k));
        }
        // 公式：sheet名!$列$起始行:$列$结束行
        String formatString = dropdownSheet.getSheetName() + "!$%s$%d:$%s$%d";
        // getColumnLabel is 1-based, hence offSet + 1; for example, offSet 7 gives "H". With a
        // dropdown sheet named DDM_x and two values, the formula becomes DDM_x!$H$1:$H$2.
        String currColLabel = getColumnLabel(offSet + 1);
        // 定义数据有效性对象
        DataValidationHelper helper = sheet.getDataValidationHelper();
        // 约束范围：行索引1到10000的当前列
        CellRangeAddressList addressList = new CellRangeAddressList(1, 10000, offSet, offSet);
        // 引用下拉页中当前列第1行到第size行的值
        String strFormula = String.format(formatString, currColLabel, 1, currColLabel, inputValuesList.size());
        DataValidationConstraint constraint = helper.createFormulaListConstraint(strFormula);
        DataValidation dataValidation = helper.createValidation(constraint, addressList);
        // XSSF与HSSF对下拉箭头参数的取值相反；输入非法值时弹出错误提示
        if(dataValidation instanceof XSSFDataValidation) {
            dataValidation.setSuppressDropDownArrow(true);
            dataValidation.setShowErrorBox(true);
        } else {
            dataValidation.setSuppressDropDownArrow(false);
        }
        sheet.addValidationData(dataValidation);
    }


    /**
     * Turns a 1-based column number into its spreadsheet letters, where 1 is A, 26 is Z and 27 is
     * AA. Letters are built lowest first and reversed at the end. Numbers below 1 throw
     * IllegalArgumentException.
     */
    public static String getColumnLabel(int columnNo) {
        if (columnNo < 1) {
            throw new IllegalArgumentException();
        }
        StringBuilder sb = new StringBuilder(5);
        // 计算最低位字母
        int remainder = columnNo % 26;
        // A remainder of 0 means the lowest letter is Z, and the 26 is subtracted in full so the
        // next digit is computed correctly; for example, 52 gives Z, then (52 - 26) / 26 - 1 = 0
        // gives A, so the result is AZ.
        if (remainder == 0) {
            sb.append('Z');
            remainder = 26;
        } else {
            sb.append(SOURCES[remainder - 1]);
        }
        // 商
        while ((columnNo = (columnNo - remainder) / 26 - 1) > -1) {
            remainder = columnNo % 26;
            sb.append(SOURCES[remainder]);
        }
        return sb.reverse().toString();
    }

    

    /**
     * Builds a role header with a hidden key row 1 and visible headers merged over rows 2 to 4,
     * returning key-to-column indexes. Columns are: role number at 2, one name column per
     * language, nine fixed columns, then one remark column per language. With two languages: names
     * at 3 and 4, roleGroupNumber at 5 through openRangeWithEdit at 13, and remarks at 14 and 15.
     */
    private Map<String, Integer> addRoleListHeader(XSSFSheet sheet) {
        Map<String, Integer> colIndexMap = new HashMap<>(16);
        addCellRegionWithWhiteBorder(sheet, 0, 0, styles.getTitleStyle(), ResManager.loadKDString("说明：1、页签名称不允许修改；2、标*的记录为必填项；3、不允许调整角色控权维度的顺序；4、鼠标移到标题行可查看字段录入要求", "PermSheetHelper_5", "hrmp-hrcs-formplugin"));

        int i = 2;
        int roleNumberIndex = i;
        addCellRegion(sheet, 1, roleNumberIndex).setCellValue("roleNumber");

        InteServiceImpl intService = new InteServiceImpl();
        List<EnabledLang> enabledLangList = intService.getEnabledLang();
        Lang lang = RequestContext.get().getLang();
	    // Moves the current request language to the front and leaves the others in their relative
	    // order, because List.sort is stable. The list returned by getEnabledLang is sorted in
	    // place.
	    enabledLangList.sort((x1,x2) ->{
	    	if(lang.name().equals(x2.getNumber())) return 1;
	    	if(lang.name().equals(x1.getNumber())) return -1;
	    	return 0;
    	});
	    
        for(EnabledLang enabledLang : enabledLangList) {
        	i++;
            int roleNameIndex = i;
            addCellRegion(sheet, 1, roleNameIndex).setCellValue("roleName_"+enabledLang.getNumber());
            colIndexMap.put("roleName_"+enabledLang.getNumber(), roleNameIndex);
        }
        i++;
        int roleGroupNumberIndex = i;
        addCellRegion(sheet, 1, roleGroupNumberIndex).setCellValue("roleGroupNumber");
        i++;
        int roleGroupNameIndex = i;
        addCellRegion(sheet, 1, roleGroupNameIndex).setCellValue("roleGroupName");
        i++;
        int rolePropertyIndex = i;
        addCellRegion(sheet, 1, rolePropertyIndex).setCellValue("roleProperty");
        i++;
        int roleCBisIntersectionIndex = i;
        addCellRegion(sheet, 1, roleCBisIntersectionIndex).setCellValue("roleCBisIntersection");
        i++;
        int useScopeIndex = i;
        addCellRegion(sheet, 1, useScopeIndex).setCellValue("useScope");
        i++;
        int createAdminGrpNumberIndex = i;
        addCellRegion(sheet, 1, createAdminGrpNumberIndex).setCellValue("createAdminGrpNumber");
        i++;
        int createAdminGrpNameIndex = i;
        addCellRegion(sheet, 1, createAdminGrpNameIndex).setCellValue("createAdminGrpName");
        i++;
        int openRangeWithViewIndex = i;
        addCellRegion(sheet, 1, openRangeWithViewIndex).setCellValue("openRangeWithView");
        i++;
        int openRangeWithEditIndex = i;
        addCellRegion(sheet, 1, openRangeWithEditIndex).setCellValue("openRangeWithEdit");
	    

        colIndexMap.put("roleNumber", roleNumberIndex);
        colIndexMap.put("roleGroupNumber", roleGroupNumberIndex);
        colIndexMap.put("roleGroupName", roleGroupNameIndex);
        colIndexMap.put("roleProperty", rolePropertyIndex);
        colIndexMap.put("roleCBisIntersection", roleCBisIntersectionIndex);
        colIndexMap.put("useScope", useScopeIndex);
        colIndexMap.put("createAdminGrpNumber", createAdminGrpNumberIndex);
        colIndexMap.put("createAdminGrpName", createAdminGrpNameIndex);
        colIndexMap.put("openRangeWithView", openRangeWithViewIndex);
        colIndexMap.put("openRangeWithEdit", openRangeWithEditIndex);
        
        for(EnabledLang enabledLang : enabledLangList) {
        	i++;
            int roleRemarkIndex = i;
            addCellRegion(sheet, 1, roleRemarkIndex).setCellValue("roleRemark_"+enabledLang.getNumber());
            colIndexMap.put("roleRemark_"+enabledLang.getNumber(), roleRemarkIndex);
        }

        //隐藏标记行
        sheet.getRow(1).getCTRow().setHidden(true);

        LOGGER.info("Begin  addRoleHeader3.");
        CellStyle mustCellStyle = styles.getTitleMustInputStyle();
	    CellStyle cellStyle = styles.getTitleStyle("header");
	    CellStyle centerCellStyle = styles.getTitleStyle("header-center");
	    //自动换行
	    mustCellStyle.setWrapText(true);
	    cellStyle.setWrapText(true);
	    centerCellStyle.setWrapText(true);
	    
	    addMergedRegionWithWhiteBorder(sheet, 2, 4, 0, 0, cellStyle, ResManager.loadKDString("场景", "PermSheetHelper_52", "hrmp-hrcs-formplugin"));
        addMergedRegionWithWhiteBorder(sheet, 2, 4, 1, 1, cellStyle, ResManager.loadKDString("场景说明", "PermSheetHelper_53", "hrmp-hrcs-formplugin"));
	    
	    
	    String content = ResManager.loadKDString("*角色编码", "RoleTemplateExcelWriter_1", "hrmp-hrcs-formplugin");
        String tip = ResManager.loadKDString("编码不允许重复", "RoleTemplateExcelWriter_13", "hrmp-hrcs-formplugin");
        addMergedRegionWithWhiteBorder(sheet, 2, 4, 2, 2, mustCellStyle, content, tip);



        tip = ResManager.loadKDString("名称不允许重复", "RoleTemplateExcelWriter_14", "hrmp-hrcs-formplugin");
        // j starts at 3, the first name column, and must advance in step with i above so each
        // visible header sits over its key.
        int j = 3;
        for (EnabledLang enabledLang : enabledLangList) {
        	CellStyle style;
        	// Only the name header of the current language gets the "*" prefix and the
        	// required-input style; other languages get an empty prefix and the plain header
        	// style.
        	if(lang.name().equals(enabledLang.getNumber())) {
        		content = String.format(ResManager.loadKDString("%1$s角色名称（%2$s）", "RoleTemplateExcelWriter_2", "hrmp-hrcs-formplugin"), "*", enabledLang.getName());
        		style = mustCellStyle;
        	}else {
        		content = String.format(ResManager.loadKDString("%1$s角色名称（%2$s）", "RoleTemplateExcelWriter_2", "hrmp-hrcs-formplugin"), "", enabledLang.getName());
        		style = cellStyle;
        	}
            addMergedRegionWithWhiteBorder(sheet, 2, 4,j,  j, style, content, tip);
            j++;
        }


        content = ResManager.loadKDString("角色组编码", "RoleTemplateExcelWriter_3", "hrmp-hrcs-formplugin");
        addMergedRegionWithWhiteBorder(sheet, 2, 4, j, j, cellStyle, content);
        j++;
        content = ResManager.loadKDString("角色组名称", "RoleTemplateExcelWriter_4", "hrmp-hrcs-formplugin");
        addMergedRegionWithWhiteBorder(sheet, 2, 4, j, j, cellStyle, content);
        j++;
        content = ResManager.loadKDString("*角色成员范围属性", "RoleTemplateExcelWriter_5", "hrmp-hrcs-formplugin");
        tip = ResManager.loadKDString("是否允许角色下用户自定义范围。\n录入值：允许自定义范围；不允许自定义；", "RoleTemplateExcelWriter_15", "hrmp-hrcs-formplugin");
        addMergedRegionWithWhiteBorder(sheet, 2, 4, j, j, mustCellStyle, content, tip);
        j++;
        content = ResManager.loadKDString("*自定义范围是否受限于角色范围", "RoleTemplateExcelWriter_6", "hrmp-hrcs-formplugin");
        tip = ResManager.loadKDString("如果允许成员自定义数据范围，需设置自定义的范围是否允许超过角色限定的范围\n录入值：\n受角色范围影响\n不受角色范围影响\n仅受角色数据范围影响\n仅受角色字段权限影响", "RoleTemplateExcelWriter_16", "hrmp-hrcs-formplugin");
        addMergedRegionWithWhiteBorder(sheet, 2, 4, j, j, mustCellStyle, content, tip);
        j++;
        content = ResManager.loadKDString("*公开状态", "RoleTemplateExcelWriter_7", "hrmp-hrcs-formplugin");
        tip = ResManager.loadKDString("状态值：公开、私有、分配\n分配和私有状态，必须设置所属管理员组。", "RoleTemplateExcelWriter_17", "hrmp-hrcs-formplugin");
        addMergedRegionWithWhiteBorder(sheet, 2, 4, j, j, mustCellStyle, content, tip);
        j++;
        content = ResManager.loadKDString("所属管理员组编码", "RoleTemplateExcelWriter_8", "hrmp-hrcs-formplugin");
        tip = ResManager.loadKDString("私有、分配状态时，必须填写所属管理员", "RoleTemplateExcelWriter_18", "hrmp-hrcs-formplugin");
        addMergedRegionWithWhiteBorder(sheet, 2, 4, j, j, cellStyle, content, tip);
        j++;
        content = ResManager.loadKDString("所属管理员组名称", "RoleTemplateExcelWriter_9", "hrmp-hrcs-formplugin");
        addMergedRegionWithWhiteBorder(sheet, 2, 4, j, j, cellStyle, content);
        j++;
        content = ResManager.loadKDString("角色公开范围（查看）", "RoleTemplateExcelWriter_10", "hrmp-hrcs-formplugin");
        tip = ResManager.loadKDString("公开、私有状态无需设置\n分配状态下，可添加管理员组", "RoleTemplateExcelWriter_60", "hrmp-hrcs-formplugin");
        addMergedRegionWithWhiteBorder(sheet, 2, 4, j, j, cellStyle, content, tip);
        j++;
        content = ResManager.loadKDString("角色公开范围（编辑）", "RoleTemplateExcelWriter_11", "hrmp-hrcs-formplugin");
        tip = ResManager.loadKDString("公开、分配状态，可添加管理员分组", "RoleTemplateExcelWriter_61", "hrmp-hrcs-formplugin");
        addMergedRegionWithWhiteBorder(sheet, 2, 4, j, j, cellStyle, content, tip);

        j++;
        for (EnabledLang enabledLang : enabledLangList) {
        	// The language name is passed as a format argument, filling the %s in the localized
        	// description header.
        	content = ResManager.loadKDString("角色描述（%s）", "RoleTemplateExcelWriter_12", "hrmp-hrcs-formplugin", enabledLang.getName());
            addMergedRegionWithWhiteBorder(sheet, 2, 4,j,  j, cellStyle, content);
            j++;
        }

        LOGGER.info("End  addRoleHeader.");

	    return colIndexMap;
    }

    /**
     * Returns row r of the sheet, creating it when absent. Indexes are 0-based, so r = 1048576
     * would be row 1048577, one past the 1048576-row limit of an .xlsx sheet, and is refused with
     * a KDBizException whose message includes the limit.
     */
    private static XSSFRow getRow(XSSFSheet sheet, int r) {
        if (r >= 1048576) {
            throw new KDBizException(String.format(ResManager.loadKDString("本次需要导出的总数据行数超出Excel文件最大行数%s行，请合理设置过滤条件，分批导出。", "ExportDataTask_3", "bos-export",
                    new Object[0]), 1048576));
        }
        XSSFRow row = sheet.getRow(r);
        if (row == null) {
            row = sheet.createRow(r);
        }
        return row;
    }
}
