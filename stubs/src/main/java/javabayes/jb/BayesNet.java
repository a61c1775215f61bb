/*
 * Stand-in for JavaBayes, which no package registry serves: reads a network in XMLBIF 0.3 and
 * computes exact posteriors, with only what com.ai.bayes.model.BayesianNetwork calls.
 */
package javabayes.jb;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import javabayes.jb.io.in.ParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class BayesNet {

    /**
     * A variable: its outcomes, its PROPERTY entries (key = value) and its table, one row per
     * configuration of its parents (the last parent changing fastest), one entry per outcome.
     */
    public static class Variable {
        public final String name;
        public final List<String> outcomes = new ArrayList<String>();
        public final Map<String, String> properties = new LinkedHashMap<String, String>();
        int[] parents;
        double[] table;

        Variable(String name) {
            this.name = name;
        }
    }

    private final String name;
    private final List<Variable> variables = new ArrayList<Variable>();

    private BayesNet(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Variable> getVariables() {
        return variables;
    }

    /**
     * Reads the subset of XMLBIF 0.3 that the project's networks use: NETWORK with its NAME,
     * VARIABLEs with NAME, OUTCOMEs and PROPERTYs, and one DEFINITION (FOR, GIVENs, TABLE) each.
     */
    public static BayesNet read(InputStream in) throws IOException, ParseException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (SAXException | ParserConfigurationException e) {
            throw new ParseException(e.getMessage());
        }
        List<Element> networks = children(root, "NETWORK");
        if (networks.isEmpty())
            throw new ParseException("no NETWORK");
        Element network = networks.get(0);
        BayesNet net = new BayesNet(text(network, "NAME"));
        for (Element element : children(network, "VARIABLE")) {
            Variable variable = new Variable(text(element, "NAME"));
            for (Element outcome : children(element, "OUTCOME"))
                variable.outcomes.add(outcome.getTextContent().trim());
            for (Element property : children(element, "PROPERTY")) {
                String[] keyValue = property.getTextContent().split("=", 2);
                variable.properties.put(keyValue[0].trim(), keyValue.length > 1 ? keyValue[1].trim() : "");
            }
            net.variables.add(variable);
        }
        for (Element definition : children(network, "DEFINITION")) {
            Variable variable = net.variables.get(net.indexOf(text(definition, "FOR")));
            List<Element> given = children(definition, "GIVEN");
            variable.parents = new int[given.size()];
            int rows = 1;
            for (int i = 0; i < given.size(); i++) {
                variable.parents[i] = net.indexOf(given.get(i).getTextContent().trim());
                rows *= net.variables.get(variable.parents[i]).outcomes.size();
            }
            String[] numbers = text(definition, "TABLE").split("\\s+");
            if (numbers.length != rows * variable.outcomes.size())
                throw new ParseException("TABLE of " + variable.name + " has " + numbers.length + " entries, "
                        + rows * variable.outcomes.size() + " expected");
            variable.table = new double[numbers.length];
            try {
                for (int i = 0; i < numbers.length; i++)
                    variable.table[i] = Double.parseDouble(numbers[i]);
            } catch (NumberFormatException e) {
                throw new ParseException("TABLE of " + variable.name + ": " + e.getMessage());
            }
        }
        for (Variable variable : net.variables)
            if (variable.table == null)
                throw new ParseException("no DEFINITION for " + variable.name);
        return net;
    }

    private int indexOf(String variable) throws ParseException {
        for (int i = 0; i < variables.size(); i++)
            if (variables.get(i).name.equals(variable))
                return i;
        throw new ParseException("no VARIABLE " + variable);
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node instanceof Element && ((Element) node).getTagName().equals(tag))
                result.add((Element) node);
        return result;
    }

    private static String text(Element parent, String tag) throws ParseException {
        List<Element> elements = children(parent, tag);
        if (elements.isEmpty())
            throw new ParseException("no " + tag + " in " + parent.getTagName());
        return elements.get(0).getTextContent().trim();
    }

    /**
     * The posterior of every variable, indexed like getVariables, given one likelihood vector per
     * observed variable (null for the others), by enumerating the joint distribution.
     */
    public double[][] posterior(double[][] likelihoods) {
        int n = variables.size();
        double[][] result = new double[n][];
        for (int i = 0; i < n; i++)
            result[i] = new double[variables.get(i).outcomes.size()];
        int[] state = new int[n];
        double total = 0;
        int last;
        do {
            double p = 1;
            for (int i = 0; i < n && p > 0; i++) {
                Variable variable = variables.get(i);
                int row = 0;
                for (int parent : variable.parents)
                    row = row * variables.get(parent).outcomes.size() + state[parent];
                p *= variable.table[row * variable.outcomes.size() + state[i]];
                if (likelihoods[i] != null)
                    p *= likelihoods[i][state[i]];
            }
            total += p;
            for (int i = 0; i < n; i++)
                result[i][state[i]] += p;
            last = n - 1;
            while (last >= 0 && ++state[last] == variables.get(last).outcomes.size())
                state[last--] = 0;
        } while (last >= 0);
        if (total == 0)
            throw new IllegalStateException("the evidence has probability 0");
        for (double[] marginal : result)
            for (int s = 0; s < marginal.length; s++)
                marginal[s] /= total;
        return result;
    }
}
