/*
 * Renders a list of audit trail entries, taken from the model under "audits", as a single-sheet
 * Excel workbook. Spring's AbstractExcelView creates the workbook, calls buildExcelDocument and
 * writes the result to the response. Row 0 holds the column titles and each entry fills one row
 * below it. Two location columns are included only when the request asks for them.
 */
package au.com.priritra.bamboo.ui.view.excel;

import au.com.priritra.bamboo.model.jcr.AuditTrail;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.stereotype.Controller;
import org.springframework.web.servlet.view.document.AbstractExcelView;

@Controller
public class AuditExcelView extends AbstractExcelView {
  protected void buildExcelDocument(Map<String, Object> model, HSSFWorkbook workbook, HttpServletRequest request,
      HttpServletResponse response) {
    // The cast is unchecked, so the controller that fills the model must store a List of
    // AuditTrail under this key. A missing entry makes the loop below fail.
    List<AuditTrail> audits = (List<AuditTrail>) model.get("audits");

    // create a wordsheet
    HSSFSheet sheet = workbook.createSheet("Bamboo audit");
    HSSFRow header = sheet.createRow(0);
    int colNum = 0;
    header.createCell(colNum++).setCellValue("Person Id");
    header.createCell(colNum++).setCellValue("Person Name");

    // The same showHidden test runs again for every data row, so the header and the rows keep the
    // same layout. With showHidden=true there are nine columns and "ActionType Code" sits in
    // column 4; otherwise there are seven columns and it sits in column 2.
    if ("true".equalsIgnoreCase(request.getParameter("showHidden"))) {
      header.createCell(colNum++).setCellValue("Longitude");
      header.createCell(colNum++).setCellValue("Latitude");
    }

    header.createCell(colNum++).setCellValue("ActionType Code");
    header.createCell(colNum++).setCellValue("Action");
    header.createCell(colNum++).setCellValue("Timestamp");
    header.createCell(colNum++).setCellValue("TimestampOffsetInSec");
    header.createCell(colNum++).setCellValue("TimeZoneOffsetInMilliSec");

    int rowNum = 1;
    for (AuditTrail audit : audits) {
      HSSFRow row = sheet.createRow(rowNum++);
      colNum = 0;

      row.createCell(colNum++).setCellValue((audit.getPersonId()));
      row.createCell(colNum++).setCellValue(audit.getPersonName());

      if ("true".equalsIgnoreCase(request.getParameter("showHidden"))) {
        row.createCell(colNum++).setCellValue(audit.getLongitude());
        row.createCell(colNum++).setCellValue(audit.getLatitude());
      }

      row.createCell(colNum++).setCellValue(audit.getActionTypeCode());
      row.createCell(colNum++).setCellValue(audit.getAction());
      row.createCell(colNum++).setCellValue(audit.getTimestampFormatted());
      row.createCell(colNum++).setCellValue(audit.getTimestampOffsetInSec());
      row.createCell(colNum++).setCellValue(audit.getTimeZoneOffsetInMilliSec());
    }
  }
}
