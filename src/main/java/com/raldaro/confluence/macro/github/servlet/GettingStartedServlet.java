/*
 * Answers every GET by redirecting the browser to a fixed external documentation address, ignoring
 * the request contents.
 */
package com.raldaro.confluence.macro.github.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GettingStartedServlet extends HttpServlet {
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.sendRedirect("https://docs.vendor.example/doc");
	}
}
