/**
 * Declares an empty public class; only Java's implicit no-argument constructor exists.
 */
public class SSKeyboard 
{
}
