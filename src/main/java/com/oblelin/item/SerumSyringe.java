/*
 * implemented by items holding one titan's serum; titan() says which.
 */
package com.oblelin.item;

import com.oblelin.titan.TitanKind;

/**
 * an item that carries the serum of one titan
 */
public interface SerumSyringe
{
    TitanKind titan();
}
