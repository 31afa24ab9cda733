/*
 * glGen* names count up from 1 across all kinds of object, and no GL state is kept.
 */
package com.vallalin.camweapons3d;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for the device's GL object, which is GL10 and GL11 at once. It records every call with
 * its arguments, hands out fresh names from the glGen* calls and does nothing else: nothing is
 * drawn.
 */
public class FakeGL implements InvocationHandler
{
    /** Every call in order: the method's name first, then its arguments. */
    public final List<Object[]> calls = new ArrayList<Object[]>();

    public final GL11 gl = (GL11) Proxy.newProxyInstance( GL11.class.getClassLoader(),
                                                          new Class<?>[] { GL11.class }, this );

    private int lastName;

    @Override
    public Object invoke( final Object proxy, final Method method, final Object[] args )
    {
        final Object[] call = new Object[args == null ? 1 : args.length + 1];
        call[0] = method.getName();
        for( int i = 1; i < call.length; i++ )
        {
            call[i] = args[i - 1];
        }
        this.calls.add( call );
        if( method.getName().startsWith( "glGen" ) )
        {
            final int n = (Integer) args[0];
            for( int i = 0; i < n; i++ )
            {
                if( args[1] instanceof int[] )
                {
                    ( (int[]) args[1] )[(Integer) args[2] + i] = ++this.lastName;
                }
                else
                {
                    ( (IntBuffer) args[1] ).put( ++this.lastName );
                }
            }
        }
        final Class<?> type = method.getReturnType();
        if( type == int.class )
        {
            return 0;
        }
        // Unlike a real context, int queries always give 0, boolean ones false and glGetString
        // null.
        return type == boolean.class ? Boolean.FALSE : null;
    }

    /** The calls of the named method, in order, as in calls. */
    public List<Object[]> calls( final String name )
    {
        final List<Object[]> found = new ArrayList<Object[]>();
        for( final Object[] call : this.calls )
        {
            if( call[0].equals( name ) )
            {
                found.add( call );
            }
        }
        return found;
    }
}
