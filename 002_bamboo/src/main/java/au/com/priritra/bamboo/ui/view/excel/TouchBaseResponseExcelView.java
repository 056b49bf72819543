/*
 * Builds an Excel report of every response option for one touch base, chosen by the touchBaseId
 * request parameter, together with the people filed under each option. The view ignores the model
 * and loads the touch base, its responses and each response's replies through TouchBaseService.
 * The sheet opens with the message and a blank row. Then, for each response, it writes a heading
 * row, a column header row, one row per reply and a blank separator. The response text "Not
 * Responded" changes the heading and the date column title, and drops the Reply Text column.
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
public class TouchBaseResponseExcelView extends AbstractExcelView {
  private static final Log LOG = LogFactory.getLog(TouchBaseResponseExcelView.class);

  @Autowired
  private TouchBaseService touchBaseService;

  protected void buildExcelDocument(Map<String, Object> model, HSSFWorkbook workbook, HttpServletRequest request,
      HttpServletResponse response) {
    // Trimming means a parameter made only of spaces counts as missing. In that case nothing is
    // written and the workbook goes out with no sheet.
    String touchBaseId = StringUtils.trimToEmpty(request.getParameter("touchBaseId"));

    if (StringUtils.isNotEmpty(touchBaseId)) {
      TouchBase touchBase = touchBaseService.findById(touchBaseId);
      // An unknown id also leaves the workbook without a sheet, but unlike an empty id it is not
      // logged.
      if (touchBase != null) {

        // create a wordsheet
        HSSFSheet sheet = workbook.createSheet("Bamboo Touch Base Responses");
        int rowNum = 0;

        HSSFRow headingTextRow = sheet.createRow(rowNum++);
        headingTextRow.createCell(0).setCellValue("Message: " + touchBase.getMessage());
        sheet.createRow(rowNum++);

        List<TouchBaseResponse> responses = touchBaseService.findResponses(touchBaseId);

        for (TouchBaseResponse tbResponse : responses) {
          headingTextRow = sheet.createRow(rowNum++);
          // A "Not Responded" group gets six columns ending in Status, with the date titled as
          // sent. Any other response text gets seven columns, with the date titled as received and
          // Reply Text in column 6. Each reply row checks the same text, so its cells line up with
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

          // Replies are fetched by the response's id, one lookup per response.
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

          // Worked example: with two responses and two replies to the first, rows 0 and 1 are the
          // message and a blank row. Rows 2 to 6 are the heading, the header, two replies and a
          // blank row, and the second group starts at row 7.
          sheet.createRow(rowNum++); // add a blank row
        }
      }
    } else {
      LOG.info("touchBaseId is empty");
    }
  }
}
