/*
 * Jackson naming strategy that turns camel-case names into lower snake case for fields, getters
 * and setters alike. For fields it first drops an m prefix followed by a capital letter, so
 * mFooBar and fooBar both map to foo_bar.
 */
package app.core;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.AnnotatedField;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;

public final class SnakeCaseNamingStrategy extends PropertyNamingStrategy {

    @Override
    public final String nameForField(MapperConfig<?> config, AnnotatedField field, String defaultName) {
        // Strip an "m" member prefix such as mFooBar
        if (defaultName.charAt(0) == 'm') {
            // Only an m followed by an uppercase letter counts as the prefix, so a name like model
            // is left unchanged.
            if (defaultName.length() > 1 && Character.isUpperCase(defaultName.charAt(1))) {
                defaultName = defaultName.substring(1, 2).toLowerCase() + defaultName.substring(2);
            }
        }
        return toSnakeCase(defaultName);
    }

    @Override
    public final String nameForGetterMethod(MapperConfig<?> config, AnnotatedMethod method, String defaultName) {
        return toSnakeCase(defaultName);
    }

    @Override
    public final String nameForSetterMethod(MapperConfig<?> config, AnnotatedMethod method, String defaultName) {
        return toSnakeCase(defaultName);
    }

    private static String toSnakeCase(String name) {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0, len = name.length(); i < len; i++) {
            char ch = name.charAt(i);
            // Each capital letter becomes an underscore plus its lowercase form, so userId gives
            // user_id. A run of capitals is split letter by letter, so fooURL gives foo_u_r_l.
            if (Character.isUpperCase(ch)) {
                builder.append('_');
                ch = Character.toLowerCase(ch);
            }
            builder.append(ch);
        }
        return builder.toString();
    }

}
