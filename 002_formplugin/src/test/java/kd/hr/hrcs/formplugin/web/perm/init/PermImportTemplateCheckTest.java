/*
 * Uploads workbooks that the start forms' template checks refuse, and reads the message box they
 * raise. Each test builds a valid workbook with PermInitWorkbooks, alters cells through edit and
 * passes it to refused. refused also asserts that no server copy was kept.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Runner;
import kd.bos.mvc.form.FormView;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleTemplateFieldMap;
import kd.hr.hrcs.bussiness.service.perm.init.PermTemplateFieldMap;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The checks an uploaded workbook goes through before the import may start. */
class PermImportTemplateCheckTest {

    /**
     * JUnit gives each test a fresh folder, so edits never reach another test's workbook.
     */
    @TempDir
    Path folder;

    @BeforeEach
    void load() {
        PermInitWorkbooks.load();
    }

    private static Path edit(Path file, Consumer<XSSFWorkbook> change) throws IOException {
        XSSFWorkbook book;
        // XSSFWorkbook reads the whole stream into memory, so the same file can then be
        // overwritten in place.
        try (InputStream in = Files.newInputStream(file)) {
            book = new XSSFWorkbook(in);
        }
        change.accept(book);
        try (OutputStream out = Files.newOutputStream(file)) {
            book.write(out);
        }
        // Closed only after writing, because writing needs the open workbook.
        book.close();
        return file;
    }

    /** Uploads and returns the message box shown; the file is refused: no server copy, back at the start. */
    private static String refused(FormView view, Path file) {
        Host.drainShown();
        Runner.upload(view, "fileupload", file.toString());
        List<String> shown = Host.drainShown();
        assertEquals("", view.getModel().getValue("serverUrl"));
        // Returns the checkTemplate_callBack message box line. When there is none it returns all
        // shown lines joined with "|", so a failing assertion prints what was shown.
        return shown.stream().filter(line -> line.contains("message box [checkTemplate_callBack]")).findFirst().orElse(String.join("|", shown));
    }

    @Test
    void aWorkbookOfTheOtherImportLacksSheets() throws Exception {
        FormView view = PermInitWorkbooks.openStart("hrcs_permimportstart", "userRole");
        String box = refused(view, PermInitWorkbooks.role(folder.resolve("roles.xlsx"), false));
        // A role workbook uploaded to the user import lacks the three user sheets, all listed in
        // one message.
        assertTrue(box.endsWith("数据模板校验异常。 / 文档缺少《用户自定义角色基础资料数据范围》,《用户自定义角色数据规则》,《用户角色》页签，请下载最新模板"), box);
        // confirming the message takes the refused file away
        view.answer(MessageBoxResult.Yes);
        assertTrue(((AttachmentPanel) view.getControl("fileupload")).getAttachmentData().isEmpty());

        view = PermInitWorkbooks.openStart("hrcs_permroleimportstart", "roleInit");
        box = refused(view, PermInitWorkbooks.user(folder.resolve("users.xlsx"), false));
        assertTrue(box.contains("文档缺少《角色基本信息》,《角色功能权限》,《角色维度》,《角色数据范围》,《角色字段权限》页签"), box);
    }

    @Test
    void userSheetsNeedTheirColumnsAndKnownDimensions() throws Exception {
        FormView view = PermInitWorkbooks.openStart("hrcs_permimportstart", "userRole");
        Path file = edit(PermInitWorkbooks.user(folder.resolve("users.xlsx"), false), book -> {
            // Adds an unknown dimension column nodim at column 10 of the user role sheet's row 1.
            book.getSheet(PermTemplateFieldMap.getTemplateName("importUserR")).getRow(1).createCell(10).setCellValue("nodim");
            // Overwrites column 11 of the data rule sheet's row 1 with "rule", which makes that
            // sheet's columns wrong.
            book.getSheet(PermTemplateFieldMap.getTemplateName("importUserDr")).getRow(1).getCell(11).setCellValue("rule");
        });
        String box = refused(view, file);
        assertTrue(box.contains("《用户角色》页签nodim列不存在，请检查。"), box);
        // Problems from several sheets are joined with ";" into one box.
        assertTrue(box.endsWith(";《用户自定义角色数据规则》页签数据列错误，请下载最新模板"), box);
    }

    @Test
    void roleSheetsNeedTheirColumnsAndTheRoleFormulas() throws Exception {
        FormView view = PermInitWorkbooks.openStart("hrcs_permroleimportstart", "roleInit");
        Path file = edit(PermInitWorkbooks.role(folder.resolve("roles.xlsx"), false), book -> {
            // Column 10 of row 2 gets R2, and then every cell from column 10 on is blanked, R2
            // included, since the blanking runs afterwards.
            book.getSheet(PermRoleTemplateFieldMap.getRoleTemplateName("importRoleFunc")).getRow(2).getCell(10).setCellValue("R2");
            book.getSheet(PermRoleTemplateFieldMap.getRoleTemplateName("importRoleFunc")).getRow(2).forEach(cell -> {
                if (cell.getColumnIndex() >= 10) {
                    cell.setBlank();
                }
            });
            // Overwrites column 9 of the field permission sheet's row 1 with canedit.
            book.getSheet(PermRoleTemplateFieldMap.getRoleTemplateName("importRoleFp")).getRow(1).getCell(9).setCellValue("canedit");
            // Adds an unknown dimension column nodim at column 6 of the role dimension sheet.
            book.getSheet(PermRoleTemplateFieldMap.getRoleTemplateName("importRoleDim")).getRow(1).createCell(6).setCellValue("nodim");
        });
        String box = refused(view, file);
        assertTrue(box.contains("【角色字段权限】页签错误，请下载最新模板"), box);
        assertTrue(box.contains("【角色维度】页签以下列不存在：nodim，请检查。"), box);
        assertTrue(box.contains("【角色功能权限】页签错误，请下载最新模板"), box);
    }
}
