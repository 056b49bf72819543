/*
 * Builds an Excel sheet of the replies to one touch base response, chosen by the
 * touchBaseResponseId request parameter, loading everything through TouchBaseService rather than
 * from the model. It first resolves the response, then its parent touch base for the message line,
 * then the replies. The layout matches one group of the full touch base report: message row, blank
 * row, heading, column header and one row per reply, with no trailing blank row.
 */
package au.com.priritra.bamboo.ui.view.excel;

import au.com.priritra.bamboo.business.TouchBaseService;
import au.com.priritra.bamboo.model.jcr.TouchBase;
import au.com.priritra.bamboo.model.jcr.TouchBaseResponse;
import au.com.priritra.bamboo.model.jcr.TouchBaseResponseReply;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.servlet.view.document.AbstractExcelView;

@Controller
public class TouchBaseResponseReplyExcelView extends AbstractExcelView {
  private static final Log LOG = LogFactory.getLog(TouchBaseResponseReplyExcelView.class);

  @Autowired
  private TouchBaseService touchBaseService;

  protected void buildExcelDocument(Map<String, Object> model, HSSFWorkbook workbook, HttpServletRequest request,
      HttpServletResponse response) {
    // A blank or space-only id skips all work and leaves the workbook with no sheet; the info log
    // fires only in that case.
    String touchBaseResponseId = StringUtils.trimToEmpty(request.getParameter("touchBaseResponseId"));

    if (StringUtils.isNotEmpty(touchBaseResponseId)) {
      TouchBaseResponse tbResponse = touchBaseService.findTouchBaseReponseById(touchBaseResponseId);
      // An id that matches no response also leaves the workbook without a sheet, and nothing is
      // logged.
      if (tbResponse != null) {

        // The message stays empty, so the first cell reads just "Message: ", when the response has
        // no touch base id or that id finds no touch base. The export still goes ahead.
        String message = "";
        if (StringUtils.isNotEmpty(tbResponse.getTouchBaseId())) {
          TouchBase touchBase = touchBaseService.findById(tbResponse.getTouchBaseId());
          if (touchBase != null) {
            message = touchBase.getMessage();
          }
        }
        // create a wordsheet
        HSSFSheet sheet = workbook.createSheet("Bamboo Touch Base Response Replies");
        int rowNum = 0;

        HSSFRow headingTextRow = sheet.createRow(rowNum++);
        headingTextRow.createCell(0).setCellValue("Message: " + message);
        sheet.createRow(rowNum++);

        // This heading is row 2, after the message and blank rows. rowNum reaches 4 once the
        // header below is written, so the first reply lands on row 4.
        headingTextRow = sheet.createRow(rowNum++);

        // For "Not Responded" the heading is the text alone, the date column is titled as sent and
        // there is no Reply Text column, six columns in all. Any other text gives seven columns,
        // with Reply Text in column 6. The reply loop repeats the same check so its cells match
        // the header.
        if ("Not Responded".equals(tbResponse.getResponseText())) {
          headingTextRow.createCell(0).setCellValue(tbResponse.getResponseText());
        } else {
          headingTextRow.createCell(0).setCellValue("Respondents to " + tbResponse.getResponseText());
        }

        HSSFRow header = sheet.createRow(rowNum++);
        int colNum = 0;
        header.createCell(colNum++).setCellValue("Person Id");
        header.createCell(colNum++).setCellValue("Person Name");
        header.createCell(colNum++).setCellValue("Person Email");
        header.createCell(colNum++).setCellValue("Mobile");

        if ("Not Responded".equals(tbResponse.getResponseText())) {
          header.createCell(colNum++).setCellValue("Datetime Sent");
        } else {
          header.createCell(colNum++).setCellValue("Datetime Received");
        }

        header.createCell(colNum++).setCellValue("Status");

        if (!"Not Responded".equals(tbResponse.getResponseText())) {
          header.createCell(colNum++).setCellValue("Reply Text");
        }

        SingleDependentFieldSearchCriteria searchCriteria = new SingleDependentFieldSearchCriteria();
        searchCriteria.setDependentId(tbResponse.getId());
        List<TouchBaseResponseReply> replies =
            touchBaseService.findRepliesByResponseId(searchCriteria);

        for (TouchBaseResponseReply reply : replies) {
          HSSFRow row1 = sheet.createRow(rowNum++);
          colNum = 0;

          row1.createCell(colNum++).setCellValue(reply.getPersonId());
          row1.createCell(colNum++).setCellValue(reply.getPersonName());
          row1.createCell(colNum++).setCellValue(reply.getPersonEmail());
          row1.createCell(colNum++).setCellValue(reply.getMobileNumbers());
          row1.createCell(colNum++).setCellValue(reply.getActivatedDatetimeFormatted());
          row1.createCell(colNum++).setCellValue(reply.getStatus());

          if (!"Not Responded".equals(tbResponse.getResponseText())) {
            row1.createCell(colNum++).setCellValue(reply.getReplyText());
          }
        }
      }
    } else {
      LOG.info("touchBaseId is empty");
    }
  }
}
