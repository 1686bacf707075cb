package MiroNex;

public final class ArtefactParser extends Platform
{
   public byte kind = 0;
   /**
    * Set only for "kd" parts; other parts keep the previous mask.
    */
   public short mask;


   /**
    * A "bo" part with neither 100 nor 300, or an unknown prefix, leaves kind unchanged.
    */
   public final void parse( String part )
   {
      super.parse( part );
      if ( part.startsWith( "kd" ) )
      {
         kind = 0;
         // one bit for the "kd" number (shifted by 8) and one for the "_k" number
         mask = (short) ( ( 1 << number( part, "kd" ) + 8 ) | ( 1 << number( part, "_k" ) - 1 ) );
      }
      else if ( part.startsWith( "he" ) )
         kind = 1;
      else if ( part.startsWith( "bo" ) )
         if ( part.indexOf( "100" ) != -1 )
            kind = 2;
         else if ( part.indexOf( "300" ) != -1 )
            kind = 3;
   }
}
