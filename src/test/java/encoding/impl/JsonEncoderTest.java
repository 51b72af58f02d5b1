package encoding.impl;

import encoding.Encoder;
import encoding.EncodingException;
import encoding.ObjectEncoderContext;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class JsonEncoderTest {
    static class Student {
        String name = "Ana \"Mia\"";
        Student sibling;
    }

    @Test
    public void encodesValuesAndRegisteredObjectsAndRefusesOthers() throws Exception {
        Encoder encoder = new JsonEncoderBuilder().registerObjectEncoder(Student.class, (v, ctx) -> {
            Student student = (Student) v;
            ((ObjectEncoderContext) ctx).add("name", student.name).addInt("grade", 3).addLong("id", 20210001L)
                    .add("active", Boolean.TRUE).add("sibling", student.sibling);
        }).build();

        assertEquals("\"a\\\\b\\u000a\"", encoder.encodeToString("a\\b\n"));
        assertEquals("false", encoder.encodeToString(Boolean.FALSE));
        assertEquals("\"1970-01-01T00:00:01.000Z\"", encoder.encodeToString(new Date(1000)));
        assertEquals("null", encoder.encodeToString(null));
        Student student = new Student();
        student.sibling = new Student();
        assertEquals("{\"name\":\"Ana \\\"Mia\\\"\",\"grade\":3,\"id\":20210001,\"active\":true,"
                + "\"sibling\":{\"name\":\"Ana \\\"Mia\\\"\",\"grade\":3,\"id\":20210001,\"active\":true,\"sibling\":null}}",
                encoder.encodeToString(student));

        assertThrows(EncodingException.class, () -> encoder.encodeToString(42));
        assertThrows(IllegalArgumentException.class, () -> new JsonEncoderBuilder().registerValueEncoder(String.class, (v, ctx) -> { }));
    }
}
