package com.af.v4.system.expression;

import com.af.v4.system.expression.exception.ExplicitException;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlFeatures;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

/**
 * Stand-in for the com.af.v4 framework's script engine (expression module), which is not rebuilt:
 * it hands the script on to Apache Commons JEXL, with the parameters as the script's variables and
 * new('class', args) allowed. A script's throw comes out as ExplicitException; an exception of a Java method
 * that the script calls, as a RuntimeException whose cause is an InvocationTargetException holding it.
 */
public final class Expression {
    private static final JexlEngine ENGINE = new JexlBuilder().permissions(JexlPermissions.UNRESTRICTED)
            .features(JexlFeatures.createDefault().newInstance(true)).create();

    private Expression() {
    }

    public static Object run(String source, Map<String, Object> params) {
        try {
            return ENGINE.createScript(source).execute(new MapContext(params));
        } catch (JexlException.Throw e) {
            throw new ExplicitException(String.valueOf(e.getValue()));
        } catch (JexlException e) {
            if (e.getCause() == null) {
                throw e;
            }
            throw new RuntimeException(e.getMessage(), new InvocationTargetException(e.getCause()));
        }
    }
}
