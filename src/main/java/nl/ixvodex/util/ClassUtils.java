/*
 * Reflection helpers over classes. They gather the values of static final fields of a given type
 * and test a class for mutable fields, public constructors or a valid main method. They also load
 * classes with messages that name what is missing, read a class file's last-modified time and find
 * a declared method from a descriptor-style argument string. The descriptor parser walks the
 * string once and resolves each argument type through the context class's loader, falling back to
 * Class.forName.
 */
package nl.ixvodex.util;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;

import static java.lang.reflect.Modifier.isFinal;
import static java.lang.reflect.Modifier.isPublic;
import static java.lang.reflect.Modifier.isStatic;
import static java.lang.reflect.Modifier.isTransient;
import static nl.ixvodex.util.Arguments.require;

public final class ClassUtils {
    private ClassUtils() {
    }

    public static <E> E[] getPredefinedInstances(final Class<E> clazz) {
        // Passing the class as both the defining and the element class returns the constants a
        // class declares of its own type.
        return getStaticFinalFieldValues(clazz, clazz);
    }

    public static <E> E[] getStaticFinalFieldValues(final Class<?> definingClass, final Class<E> elementClass) {
        require.notNull(elementClass).not(elementClass.isPrimitive());

        // Fetch declared fields
        final Field[] publicFields = definingClass.getDeclaredFields();
        // getDeclaredFields returns fields of every access level; the array is sized for all of
        // them and trimmed to the matches afterwards.
        final E[] fieldValues = ObjectArrayUtils.newInstance(elementClass, publicFields.length);

        // Collect values of static final fields of the element type
        int n = 0;
        for (final Field field : publicFields) {
            // isAssignableFrom on the declared field type admits static final fields typed as
            // elementClass or a subtype; a field declared as a supertype is skipped even if its
            // value would fit.
            if (elementClass.isAssignableFrom(field.getType()) && Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers())) {
                fieldValues[n++] = ReflectionUtils.getStatic(field);
            }
        }
        return ObjectArrayUtils.resize(fieldValues, n);
    }

    public static long getCompileTimeStamp(final Class<?> clz) {
        // The class file is looked up by binary name without the package, relative to the class's own package.
        final URL resource = clz.getResource(clz.getName().substring(clz.getName().lastIndexOf('.') + 1) + ".class");
        try {
            return resource.openConnection().getLastModified();
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean containsMutableField(final Class clazz) {
        return containsMutableField(clazz, false);
    }

    public static boolean containsMutableField(final Class clazz, final boolean instanceFieldsOnly) {
        for (final Field field : clazz.getDeclaredFields()) {
            final int modifiers = field.getModifiers();
            // A field counts as mutable when it is not final, synthetic or transient and its name
            // does not start with cached; static fields count only when instanceFieldsOnly is
            // false. So an int count field counts, while a transient field or one named cachedHash
            // does not.
            if (!isFinal(modifiers) && (!instanceFieldsOnly || !isStatic(modifiers)) && !field.isSynthetic() && !isTransient(modifiers) && !field.getName().startsWith("cached"))
                return true;
        }
        return false;
    }

    public static boolean containsPublicConstructor(final Class clazz) {
        // Class.getConstructors returns only public constructors, so this yields true exactly when
        // the class has at least one.
        final Constructor[] constructors = clazz.getConstructors();
        for (final Constructor constructor : constructors)
            if (isPublic(constructor.getModifiers()))
                return true;
        return false;
    }

    public static Class<?> loadClass(final ClassLoader classLoader, final String name) throws ClassNotFoundException {
        try {
            // initialize is true, so the class's static initializers run on a successful load.
            return Class.forName(name, true, classLoader);
        } catch (final ClassNotFoundException | NoClassDefFoundError e) {
            final String containerName = classLoader instanceof BinDirClassLoader ? classLoader.toString() : " class path";
            // Tells the two failures apart. When the class file for name is itself absent, the
            // class is missing. Otherwise the class was found, but loading it failed on another
            // class, which e.getMessage() names. For name a.b.C the probe is a/b/C.class.
            if (classLoader.getResource(name.replace('.', '/') + ".class") == null)
                throw new ClassNotFoundException("Class " + name + " not found in " + containerName);
            else
                throw new ClassNotFoundException("Class " + e.getMessage() + " used by " + name + " not found in " + containerName);
        }
    }

    public static void addCompileDependency(final Class<?> dependentClass) {
    }

    public static Method getMainMethod(final Class clazz) throws NoSuchMethodException {
        require.notNull(clazz);
        // getMethod matches public main(String[]), inherited ones included; the checks below then
        // demand a void return and public static modifiers, and each check fails with its own
        // message.
        final Class<String[]>[] stringArrayTypes = new Class[]{String[].class};
        Method mainMethod;
        try {
            mainMethod = clazz.getMethod("main", stringArrayTypes);
        } catch (final NoSuchMethodException e) {
            throw new NoSuchMethodException("Cannot find method public static void main(String[]) in class " + clazz.getName());
        }
        if (mainMethod.getReturnType() != Void.TYPE)
            throw new NoSuchMethodException("main method should return void\n" + clazz.getName());
        if (!isPublic(mainMethod.getModifiers()))
            throw new NoSuchMethodException("main method should be public\n" + clazz.getName());
        if (!isStatic(mainMethod.getModifiers()))
            throw new NoSuchMethodException("main method should be static\n" + clazz.getName());
        return mainMethod;
    }

    public static Method getMethod(final String methodName, final String argumentsString, final Class<?> classWithMethodAsFinalVariable) throws ClassNotFoundException, NoSuchMethodException {
        final Class<?> clazz = classWithMethodAsFinalVariable;
        // getDeclaredMethod finds only methods this class declares itself, of any access, and not
        // inherited ones.
        return clazz.getDeclaredMethod(methodName, argumentStringToClassArray(argumentsString, clazz));
    }

    private static Class<?>[] argumentStringToClassArray(final String argumentsString, final Class<?> context) throws ClassNotFoundException {
        final ArrayBuilder<Class<?>> classes = Clasz.classes.<Class<?>>clasz().newArrayBuilder();
        int arrayDepth = -1;
        for (int i = 1; argumentsString.charAt(i) != ')'; i++)
            if (argumentsString.charAt(i) == '[') {
                if (arrayDepth == -1)
                    arrayDepth = i;
            } else {
                Class<?> c = null;
                if (argumentsString.charAt(i) == 'L') {
                    int j = ++i;
                    while (argumentsString.charAt(i) != ';')
                        i++;
                    if (arrayDepth == -1) {
                        final String className = argumentsString.substring(j, i).replace('/', '.');
                        try {
                            final ClassLoader classLoader = context.getClassLoader();
                            // The context class's loader is tried first; Class.forName with this
                            // class's loader is the fallback.
                            c = classLoader.loadClass(className);
                        } catch (final ClassNotFoundException e) {
                            c = Class.forName(className);
                        }
                    } else {
                        final String argumentNameAsClassName = argumentsString.substring(arrayDepth, i + 1).replace("/", ".");
                        try {
                            final ClassLoader classLoader = context.getClassLoader();
                            c = classLoader.loadClass(argumentNameAsClassName);
                        } catch (final ClassNotFoundException e) {
                            c = Class.forName(argumentNameAsClassName);
                        }
                    }
                } else {
                    if (arrayDepth == -1)
                        c = primitiveType(argumentsString.charAt(i));
                    else {
                        final String argumentNameAsClassName = argumentsString.substring(arrayDepth, i + 1);
                        try {
                            final ClassLoader classLoader = context.getClassLoader();
                            c = classLoader.loadClass(argumentNameAsClassName);
                        } catch (final ClassNotFoundException e) {
                            c = Class.forName(argumentNameAsClassName);
                        }
                    }
                }
                // Reset after each argument so the next one starts as a non-array type.
                arrayDepth = -1;
                classes.add(c);
            }
        return classes.build();
    }

    private static Class<?> primitiveType(final char arg) {
        switch (arg) {
            case 'B':
                return Byte.TYPE;
            case 'D':
                return Double.TYPE;
            case 'F':
                return Float.TYPE;
            case 'I':
                return Integer.TYPE;
            case 'J':
                return Long.TYPE;
            case 'S':
                return Short.TYPE;
            case 'Z':
                return Boolean.TYPE;
            case 'C':
                return Character.TYPE;
            case 'V':
                return Void.TYPE;
            default:
                return null;
        }
    }

    public static Class<?>[] getLoadedClasses() {
        // Reads a list of classes held by the system class loader through ReflectionUtils.get and
        // copies it into an array.
        final ArrayList<Class<?>> classes = ReflectionUtils.get(ClassLoader.getSystemClassLoader(), 12L * MemorySizeUtils.REFERENCE_SIZE);
        return Clasz.classes.newArrayFrom(classes);
    }
}
