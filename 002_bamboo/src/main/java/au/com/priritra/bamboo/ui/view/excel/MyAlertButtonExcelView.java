/*
 * Exports every alert button record returned by MyAlertButtonService to an Excel sheet, ignoring
 * the model passed in. Row 0 is the header, and each record writes its five person and status
 * cells on one row. The record's notes then fill columns 5 to 7: the first note goes on that same
 * row and each further note gets a new row of its own.
 */
package au.com.priritra.bamboo.ui.view.excel;

import au.com.priritra.bamboo.business.MyAlertButtonService;
import au.com.priritra.bamboo.model.jcr.MyAlertButton;
import au.com.priritra.bamboo.model.jcr.MyAlertNote;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.servlet.view.document.AbstractExcelView;

@Controller
public class MyAlertButtonExcelView extends AbstractExcelView {
  @Autowired
  private MyAlertButtonService myAlertButtonService;

  protected void buildExcelDocument(Map<String, Object> model, HSSFWorkbook workbook, HttpServletRequest request,
      HttpServletResponse response) {
    // The records come from the service, not from the model, so the export covers the full set
    // that findMyAlertButtonRecords returns.
    List<MyAlertButton> myAlerts = myAlertButtonService.findMyAlertButtonRecords();

    // create a wordsheet
    HSSFSheet sheet = workbook.createSheet("Bamboo My Alert Button");
    int rowNum = 0;
    HSSFRow row = sheet.createRow(rowNum++);
    int colNum = 0;
    row.createCell(colNum++).setCellValue("Person Id");
    row.createCell(colNum++).setCellValue("Person Name");
    row.createCell(colNum++).setCellValue("Person Email");
    row.createCell(colNum++).setCellValue("Datetime Activated");
    row.createCell(colNum++).setCellValue("Status");
    row.createCell(colNum++).setCellValue("Note Datetime");
    row.createCell(colNum++).setCellValue("Note Added by");
    row.createCell(colNum++).setCellValue("Note");

    for (MyAlertButton myAlert : myAlerts) {
      row = sheet.createRow(rowNum++);
      colNum = 0;
      row.createCell(colNum++).setCellValue(myAlert.getPersonId());
      row.createCell(colNum++).setCellValue(myAlert.getPersonName());
      row.createCell(colNum++).setCellValue(myAlert.getEmail());
      row.createCell(colNum++).setCellValue(myAlert.getTimestampFormatted());
      row.createCell(colNum++).setCellValue(myAlert.getStatus());

      // colNum is 5 here after the five record cells, so the first note continues the record's
      // row. Each later note resets colNum to 5 on a new row, which leaves columns 0 to 4 blank. A
      // record with three notes takes three rows, and one with no notes takes a single row of five
      // cells.
      boolean firstNote = true;
      // This makes one service lookup per record, keyed by the record's id.
      List<MyAlertNote> notes =
          myAlertButtonService.findMyAlertButtonNotesByMABId(myAlert.getId()).getNotes();
      for (MyAlertNote note : notes) {
        if (firstNote) {
          firstNote = false;
        } else {
          colNum = 5;
          row = sheet.createRow(rowNum++);
        }

        row.createCell(colNum++).setCellValue(note.getFormattedDate());
        row.createCell(colNum++).setCellValue(note.getLastModifiedBy());
        row.createCell(colNum++).setCellValue(note.getNote());
      }
    }
  }
}
