/*
 * Holds a contact's name, phone, email, user type and message, with each string starting empty
 * rather than null.
 */
package com.zalveren.creditbook.model;

public class Contact 
{
    public String name;
    public String phone;
    public String email;
    public int typeOfUser;
    public String message;

    public Contact()
    {
        name = "";
        phone = "";
        email = "";
        typeOfUser = 0;
        message = "";
    }
}
