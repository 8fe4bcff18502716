/*
 * Accumulates trace text in a StringBuilder with nested indentation. out appends text to the
 * current line, while outn ends the line and defers the indent. The next out or outn then writes
 * the newline if still needed, followed by the current level's spaces. indent(true) and
 * indent(false) raise and lower that level, and move pads after the last out text up to a column.
 */
package com.raldevik.util.nanoagent;

public final class Traces
{
    private Traces() {}

    public static class BufferTrace
    {
        private StringBuilder sb = new StringBuilder();
        private int indentTab = 0;
        private boolean doIndent = false;
        private String indentSpaces =   "                                    ";
        private String lastOut;
        private boolean lfDone;

        public BufferTrace(StringBuilder sb)
        {
            this.sb = sb;
        }

        public BufferTrace()
        {
            this.sb = new StringBuilder();
        }

        public BufferTrace out(String s)
        {
            if( doIndent ) indent();
            sb.append(s);
            lastOut = s;
            lfDone = false;
            return this;
        }

        /**
         * Pads with spaces so the last out text ends at column i: lastOut "abc" and move(10) add
         * seven spaces. Nothing is added before any out call or when that text is already that
         * long.
         */
        public BufferTrace move(int i)
        {
            if( lastOut != null )
            {
                i -= lastOut.length();
                while( i-- > 0 ) sb.append(" ");
            }
            return this;
        }



        public BufferTrace outn(String s)
        {
            if( doIndent ) indent();
            sb.append(s).append("\n");
            doIndent = true;
            lfDone = true;
            return this;
        }

        private void indent()
        {
            doIndent = false;
            if( !lfDone )
            {
                sb.append("\n");
                lfDone = true;
            }
            if( indentTab > 0 ) sb.append(indentSpaces.substring(0, indentTab*4));
        }

        public void indent(boolean indent)
        {
            indentTab += indent ? 1 : -1;
        }

        @Override
        public String toString()
        {
            return sb.toString();
        }
    }
}
