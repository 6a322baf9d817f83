package dev.prisafen.strider.loader.api;

/**
 * Registrations come in two parallel sets that differ only in how the target class is named: by
 * String, or by a Class object. Method variants that take a descriptor match one exact overload,
 * written in JVM form. For example, (ILjava/lang/String;)V is a void method taking an int and a
 * String. Variants without a descriptor apply to every method that shares the name. Field
 * replacements exist only for String, boolean, int, long, float and double. There is no overload
 * for char, byte or short, or for object types other than String. The overload is chosen by the
 * static type of the argument. A plain literal 5 selects the int variant, so a long field needs
 * 5L, a float field 5f and a double field 5.0. Passing a Class object means the target class is
 * already loaded by the time it is registered.
 */
public interface IGameTransformer {
    /**
     * Injects code to a method with an exact signature.
     *
     * @param className The class that the method that the code will be injected to is in
     * @param methodName The name of the method
     * @param methodDesc The type descriptor of the method
     * @param injectionClass The class containing the code to be injected
     */
    void registerMethodInjection(String className, String methodName, String methodDesc, Class<?> injectionClass);

    /**
     * Injects code to any method with the given name.
     *
     * @param className The class that the methods that the code will be injected to is in
     * @param methodName The name of the methods
     * @param injectionClass The class containing the code to be injected
     */
    void registerMethodInjection(String className, String methodName, Class<?> injectionClass);

    /**
     * Replaces the code of a method with an exact signature with completely different code.
     *
     * @param className The class that the method that the code will be replaced to is in
     * @param methodName The name of the method
     * @param methodDesc The type descriptor of the method
     * @param replacementClass The class containing the code to replace
     */
    void registerMethodReplacement(String className, String methodName, String methodDesc, Class<?> replacementClass);

    /**
     * Replaces the code of any method with a given name with completely different code.
     *
     * @param className The class that the methods that the code will be replaced to is in
     * @param methodName The name of the methods
     * @param replacementClass The class containing the code to replace
     */
    void registerMethodReplacement(String className, String methodName, Class<?> replacementClass);

    /**
     * Replaces the value of a String field.
     *
     * @param className The class that the field that will have a value replaced is in
     * @param fieldName The name of the field
     * @param newValue The new value that the field will have
     */
    void registerFieldReplacement(String className, String fieldName, String newValue);

    /**
     * Replaces the value of a boolean field.
     *
     * @param className The class that the field that will have a value replaced is in
     * @param fieldName The name of the field
     * @param newValue The new value that the field will have
     */
    void registerFieldReplacement(String className, String fieldName, boolean newValue);

    /**
     * Replaces the value of a int field.
     *
     * @param className The class that the field that will have a value replaced is in
     * @param fieldName The name of the field
     * @param newValue The new value that the field will have
     */
    void registerFieldReplacement(String className, String fieldName, int newValue);

    /**
     * Replaces the value of a long field.
     *
     * @param className The class that the field that will have a value replaced is in
     * @param fieldName The name of the field
     * @param newValue The new value that the field will have
     */
    void registerFieldReplacement(String className, String fieldName, long newValue);

    /**
     * Replaces the value of a float field.
     *
     * @param className The class that the field that will have a value replaced is in
     * @param fieldName The name of the field
     * @param newValue The new value that the field will have
     */
    void registerFieldReplacement(String className, String fieldName, float newValue);

    /**
     * Replaces the value of a double field.
     *
     * @param className The class that the field that will have a value replaced is in
     * @param fieldName The name of the field
     * @param newValue The new value that the field will have
     */
    void registerFieldReplacement(String className, String fieldName, double newValue);

    /**
     * Injects code to a method with an exact signature.
     *
     * @param clazz The class that the method that the code will be injected to is in
     * @param methodName The name of the method
     * @param methodDesc The type descriptor of the method
     * @param injectionClass The class containing the code to be injected
     */
    void registerMethodInjection(Class<?> clazz, String methodName, String methodDesc, Class<?> injectionClass);

    /**
     * Injects code to any method with the given name.
     *
     * @param clazz The class that the methods that the code will be injected to is in
     * @param methodName The name of the methods
     * @param injectionClass The class containing the code to be injected
     */
    void registerMethodInjection(Class<?> clazz, String methodName, Class<?> injectionClass);

    /**
     * Replaces the code of a method with an exact signature with completely different code.
     *
     * @param clazz The class that the method that the code will be replaced to is in
     * @param methodName The name of the method
     * @param methodDesc The type descriptor of the method
     * @param replacementClass The class containing the code to replace
     */
    void registerMethodReplacement(Class<?> clazz, String methodName, String methodDesc, Class<?> replacementClass);

    /**
     * Replaces the code of any method with a given name with completely different code.
     *
     * @param clazz The class that the methods that the code will be replaced to is in
     * @param methodName The name of the methods
     * @param replacementClass The class containing the code to replace
     */
    void registerMethodReplacement(Class<?> clazz, String methodName, Class<?> replacementClass);

    /**
     * Replaces the value of a String field.
     *
     * @param clazz The class that the field that will have a value replaced is in
     * @param fieldName The name of the field
     * @param newValue The new value that the field will have
     */
    void registerFieldReplacement(Class<?> clazz, String fieldName, String newValue);

    /**
     * Replaces the value of a boolean field.
     *
     * @param clazz The class that the field that will have a value replaced is in
     * @param fieldName The name of the field
     * @param newValue The new value that the field will have
     */
    void registerFieldReplacement(Class<?> clazz, String fieldName, boolean newValue);

    /**
     * Replaces the value of a int field.
     *
     * @param clazz The class that the field that will have a value replaced is in
     * @param fieldName The name of the field
     * @param newValue The new value that the field will have
     */
    void registerFieldReplacement(Class<?> clazz, String fieldName, int newValue);

    /**
     * Replaces the value of a long field.
     *
     * @param clazz The class that the field that will have a value replaced is in
     * @param fieldName The name of the field
     * @param newValue The new value that the field will have
     */
    void registerFieldReplacement(Class<?> clazz, String fieldName, long newValue);

    /**
     * Replaces the value of a float field.
     *
     * @param clazz The class that the field that will have a value replaced is in
     * @param fieldName The name of the field
     * @param newValue The new value that the field will have
     */
    void registerFieldReplacement(Class<?> clazz, String fieldName, float newValue);

    /**
     * Replaces the value of a double field.
     *
     * @param clazz The class that the field that will have a value replaced is in
     * @param fieldName The name of the field
     * @param newValue The new value that the field will have
     */
    void registerFieldReplacement(Class<?> clazz, String fieldName, double newValue);
}
