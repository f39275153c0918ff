package kd.hr.hrcs.bussiness.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The comparisons of the prompt rules' conditions. */
class CompareUtilsTest {

    @Test
    void strictComparisonsAreFalseOnEqualValues() {
        assertTrue(CompareUtils.compareEquals(new BigDecimal("2.50"), "2.5"));
        assertFalse(CompareUtils.compareLargeThan(5, "5"));
        assertFalse(CompareUtils.compareLessThan(5, "5"));
        assertTrue(CompareUtils.compareLargeThan(6L, "5"));
        assertTrue(CompareUtils.compareLessThan(java.sql.Date.valueOf("2025-01-01"), "2025-03-31"));
        assertTrue(CompareUtils.compareEquals(Boolean.TRUE, "1"));
        assertFalse(CompareUtils.compareEquals(Boolean.FALSE, "1"));
    }

    @Test
    void likeAndInMatchAnyOfTheValues() {
        assertTrue(CompareUtils.compareLike("张三丰", "三"));
        assertTrue(CompareUtils.compareLike("张三丰", "张%"));
        assertFalse(CompareUtils.compareLike("张三丰", "%三"));
        assertTrue(CompareUtils.compareIn("b", List.of("a", "b")));
        assertTrue(CompareUtils.compareIn(2L, "1,2"));
        assertTrue(CompareUtils.compareIn(List.of("x", "b"), new Object[] {"b"}));
        assertFalse(CompareUtils.compareIn("c", List.of("a", "b")));
    }
}
