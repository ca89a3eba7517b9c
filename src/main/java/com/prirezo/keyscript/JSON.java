package com.prirezo.keyscript;

import java.util.LinkedList;

/**
 * Utility class which is used to build a JSON string.
 * This class helps you build nested arrays and objects and sorts out all the commas and new lines.
 * 
 * The primary methods are startObject(), endObject(), startArray(), endArray(), property(), and value().
 */
public class JSON 
{
    /**
     * When true, names are double-quoted and escaped like values. When false, names are written
     * raw and string values use single quotes.
     */
    public  boolean         rfc4627Format;
    public  boolean         minified;
    private StringBuilder   json;
    private int             indent; 
    /**
     * Stack holding one flag per open object or array, plus a base entry. The head is true until
     * the first element at that level is written. It decides whether a comma goes before the next
     * element.
     */
    private LinkedList<Boolean> firstElement;

    /** 
     * Constructs an empty object which can be used to build JSON
     */    
    public JSON()
    {
        initialize();
    }

    /**
     * Initializes properties and sets the builder to initial state.
     */    
    private void initialize()
    {
        rfc4627Format   = true;
        minified        = true;
        json            = new StringBuilder();
        indent          = 0;
        firstElement    = new LinkedList<>();
        // The base entry lets the first top-level element go out without a leading comma.
        firstElement.push(true);
    }

    /**
     * Returns the JSON string which has been built.
     * @return string representation of the JSON in its current state
     */    
    @Override
    public String toString()
    {
        return json.toString();
    }

    /**
     * Returns the JSON string buffer which has been built.
     * @return buffer holding the JSON in its current state
     */    
    public StringBuilder getStringBuilder()
    {
        // Returns the live buffer, so anything appended through it becomes part of the output.
        return json;
    }

    /**
     * Add a string property to the object being built.
     * Nothing is added if the value is null or empty.
     * @param name property name
     * @param value property value
     */        
    public void property(String name, String value)
    {
        if (value == null || value.isEmpty())
            return;
        nextElement(true);
        addName(name);
        json.append(":");
        addLiteral(value);
    }

    /**
     * Add a nested JSON property to the object being built.
     * Nothing is added if the value is null.
     * @param name property name
     * @param value property value
     */       
    public void property(String name, JSON value)
    {
        if (value == null)
            return;
        nextElement(true);
        addName(name);
        json.append(":");
        // Appends the nested builder's text as it stands. Its own rfc4627Format and minified
        // settings shaped that text; this object's settings do not apply.
        getStringBuilder().append(value);
    }

    /**
     * Convenience method for adding property of a combo box type.
     * Nothing is added if the option is null or empty.
     * @param name property name
     * @param option option value
     * @param text option description
     */    
    public void property(String name, String option, String text)
    {
        if (option == null || option.isEmpty())
            return;
        nextElement(true);
        addName(name);
        // The option and text pair is written inline as {"option":..,"text":..}, with no new lines
        // or indentation. A null text renders as an empty literal.
        json.append(":{");
        addName("option");
        json.append(":");
        addLiteral(option);
        json.append(",");
        addName("text");
        json.append(":");
        addLiteral(text);
        json.append("}");
    }

    /**
     * Add a long property to the object being built.
     * @param name property name
     * @param value property value
     */        
    public void property(String name, Long value)
    {
        nextElement(true);
        addName(name);
        json.append(":");
        // value must not be null; toString() on null throws NullPointerException.
        json.append(value.toString());
    }

    /**
     * Add a boolean property to the object being built.
     * @param name property name
     * @param value property value
     */    
    public void property(String name, boolean value)
    {
        nextElement(true);
        addName(name);
        json.append(":");
        if (value)
            json.append("true");
        else
            json.append("false");
    }

    /**
     * Add a null property to the object being built.
     * @param name property name
     */    
    public void propertyNull(String name)
    {
        nextElement(true);
        addName(name);
        json.append(":");
        json.append("null");
    }

    /**
     * Add a string value to the object being built.
     * @param value value to add
     */        
    public void value(String value)
    {
        // No new line is started, so values in one array stay on the same line. A null value
        // renders as an empty quoted literal.
        nextElement(false);
        addLiteral(value);
    }

    /**
     * Add a long value to the object being built.
     * @param value value to add
     */    
    public void value(Long value)
    {
        nextElement(false);
        json.append(value.toString());
    }

    /**
     * Start an object with the given name.
     * @param name name of the object
     */    
    public void startObject(String name)
    {
        nextElement(true);
        addName(name);
        json.append(":{");
        startLevel();
        // indent is raised after nextElement, so the opening line keeps the outer indentation
        // while the members are indented one deeper. Arrays never change indent.
        indent++;
    }

    /**
     * Start an object with no name.
     */    
    public void startObject()
    {
        nextElement(false);
        json.append("{");
        startLevel();
        indent++;
    }

    /**
     * End the current object.
     */        
    public void endObject()
    {
        // Lowered before endLevel so the closing brace lines up with the outer level.
        indent--;
        endLevel(true);
        json.append("}");
        // A size of 1 means only the base entry remains, so a top-level value just ended and gets
        // a trailing new line.
        if (firstElement.size() <= 1)
            newLine();
    }

    /**
     * Start an array with the given name.
     * @param name name of the array
     */        
    public void startArray(String name)
    {
        nextElement(true);
        addName(name);
        json.append(":[");
        startLevel();
    }

    /**
     * Start an array with no name.
     */        
    public void startArray()
    {
        nextElement(false);
        json.append("[");
        startLevel();
    }

    /**
     * End the current array.
     */        
    public void endArray()
    {
        endLevel(false);
        json.append("]");
        if (firstElement.size() <= 1)
            newLine();
    }

    /**
     * Mark the appropriate place to add comma and/or new line.
     * @param startNewLine if true is passed, then a new line will be triggered prior to the current element
     */     
    private void nextElement(boolean startNewLine)
    {
        // push adds at the head, so get(0) is the innermost level's flag. The isEmpty check only
        // matters after more end calls than start calls; in that case a comma is always written.
        if (firstElement.isEmpty() || !firstElement.get(0))
            json.append(",");
        else
            firstElement.set(0, false);
        if (startNewLine)
            newLine();
    }

    /**
     * Create a new list of elements so we can track the first element separately for the new group.
     */
    private void startLevel()
    {
        firstElement.push(true);
    }

    /**
     * Assuming at least one element was added to the list, this will add another new line for nice formatting.
     * @param endNewLine whether a new line may be added before the closing bracket
     */
    private void endLevel(boolean endNewLine)
    {
        // pop discards this level's flag. False means at least one element was written, so the
        // closing bracket goes on its own line. An empty object closes as {} with no new line.
        if (!firstElement.pop() && endNewLine)
            newLine();
    }

    /**
     * Add a new line and indentation to the output buffer if minified is set to false.
     */
    private void newLine()
    {
        if (!minified)
        {
            json.append("\n");
            // Indentation is written in chunks of at most 20 spaces from the literal below. An
            // indent of 45 gives 20 + 20 + 5.
            for(int i = indent; i > 0; i -= 20)
            {
                int l = (i > 20) ? 20 : i;
                json.append("                    ", 0, l);
            }
        }
    }

    /**
     * Render json property name.
     * @param name name of the property
     */
    private void addName(String name)
    {
        if (rfc4627Format)
        {
            addLiteral(name);
            return;
        }
        // In non-RFC mode the name is written without quotes or escaping.
        json.append(name);
    }

    /**
     * Render JSON string literal.
     * @param text string literal content
     */        
    private void addLiteral(String text)
    {
        char ch;
        char delimiter;
        if (rfc4627Format)
            delimiter = '"';
        else
            delimiter = '\'';
        json.append(delimiter);
        if (text != null)
        {
            for(int pos = 0; pos < text.length(); pos++)
            {
                ch = text.charAt(pos);
                // Only the active delimiter and the backslash are escaped. In single-quote mode, a
                // double quote is copied as is.
                if (ch == delimiter || ch == '\\')
                {
                    json.append("\\");
                    json.append(ch);
                }
                else
                if (ch >= ' ' && ch <= '~')
                    json.append(ch);
                else
                if (ch == '\n')
                    json.append("\\n");
                else
                if (ch == '\r')
                    json.append("\\r");
                else
                if (ch == '\t')
                    json.append("\\t");
                else
                if (ch == '\f')
                    json.append("\\f");
                else
                    json.append(String.format("\\u%04x", (int) ch));
            }
        }
        json.append(delimiter);
    }

}
