/*
 * Builds an ordered list of ScriptAction objects from tokenized script commands, then runs or
 * closes them in that order. The two-argument constructor walks a token array, unwraps each type-1
 * GroupToken and hands its inner tokens to parseCommand. parseCommand reads the lowercased action
 * name, checks the shape of the tokens that follow for that keyword, and appends at most one
 * action per command. A command whose shape does not fit adds nothing, and an error is logged only
 * when the script's logger has checking enabled. The action list is the only state shared by
 * parsing, getActions, execute and close.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.SCRIPT_ACTION;
import quabedex.base.tokenizer.GroupToken;
import quabedex.base.tokenizer.Token;

final class CommandList
{
    /**
     * Holds the parsed actions in the order their commands appeared, which is the order execute
     * and close later visit them.
     */
    private LinkedList<ScriptAction> actions = new LinkedList<ScriptAction>();
    
    /**
     * Leaves the list empty, so execute and close do nothing until parseCommand appends actions.
     */
    CommandList()
    {
        
    }

    /**
     * Each top-level entry must be a type-1 token, which is cast to GroupToken. Its inner tokens
     * form one command, so one input array can yield several actions, parsed and appended in array
     * order.
     */
    CommandList(Token[] tokens, SurveyScript script)
    {
        Logger logger = script.getLogger();
        for (int i = 0; i < tokens.length; i++)
        {
            // Any other token type is skipped without adding an action. The cast on the next line
            // depends on this check.
            if (tokens[i].getType() == 1)
            {
                GroupToken cmd = (GroupToken) tokens[i];
                parseCommand(cmd.getTokens(), script);
            }
            else if (logger.isCheckEnabled())
            {
                // This error appears only in check mode. In normal runs a malformed entry is
                // simply dropped, and the remaining entries are still parsed.
                logger.error("invalid action command");
            }
        }
    }
    
    /**
     * Three shapes are recognised. The first is name plus one type-4 group of parameters. The
     * second is performhttprequest plus one type-6 group. The third is a block form for for,
     * foreach, if and while. Every accepted branch sets ready to true after appending its action.
     * Any path that leaves ready false appends nothing and only reports the command in check mode.
     */
    public final void parseCommand(Token[] tokens, SurveyScript script)
    {
        // Fetched once up front because several branches need it: print, printtext, readdatafile,
        // and the if-else and while blocks.
        RessourceAccess repository = script.getRepository();
        // Stays false unless a branch accepts the command. An empty token array or a first token
        // that is not type 2 skips all parsing and falls straight to the error report.
        boolean ready = false;
        /* struktur eines kommandos:
         * aktion (arg1, arg2, ..., argn) 
         */
        if (tokens.length > 0 && tokens[0].getType() == 2)
        {
            Logger logger = script.getLogger();
            // Lowercasing before the keyword lookup makes action names case-insensitive, so
            // "Print" and "PRINT" resolve alike. The lowercased name is also what several actions
            // receive as actionName.
            String actionName = tokens[0].getText().toLowerCase();
            SCRIPT_ACTION cmd = SurveyScript.parseActionKeyword(actionName);
            // Only commands of exactly two tokens reach this switch. A block keyword written in
            // this shape, for example "if (x)" with no body, falls to this switch's default and is
            // rejected.
            if (tokens.length == 2 && tokens[1].getType() == 4)
            {
                GroupToken params = (GroupToken) tokens[1];
                Token[] paramTkns = params.getTokens();
                // Most cases pass the raw parameter tokens on and leave validation to the action's
                // constructor. The cases with guards reject the command when their parameter shape
                // does not fit.
                switch(cmd)
                {
                    case add:
                        addAction(new AddAction(paramTkns));
                        ready = true;
                        break;

                    case aesdecrypt:
                        addAction(new AesDecryptAction(paramTkns));
                        ready = true;
                        break;

                    case aesencrypt:
                        addAction(new AesEncryptAction(paramTkns));
                        ready = true;
                        break;

                    case aesrandomkey:
                        addAction(new AesRandomKeyAction(paramTkns));
                        ready = true;
                        break;

                    case appendtext:
                        addAction(new AppendTextAction(paramTkns));
                        ready = true;
                        break;

                    case case2json:
                        addAction(new Case2JsonAction(paramTkns, script));
                        ready = true;
                        break;
                        
                    case changepbar:
                        // Needs exactly two parameters. The first is cast to GroupToken, so it
                        // must be one. The second is read as an integer maximum, and the script's
                        // progress bar is passed along.
                        if (paramTkns.length == 2)
                        {
                            int maximum = ScriptValueParser.toInt(paramTkns[1].getText());
                            
                            addAction(new ChangeProgressBarAction(((GroupToken) paramTkns[0]).getTokens(), maximum, script.getProgressBar()));
                            
                            ready = true;
                        }
                        break;

                    case clear:
                        // Several actions receive actionName as well as the parameters: clear,
                        // findmaxvalindex, findminvalindex, loadarray, loadarrayex, remove,
                        // removeduplicates, rotateleft, shuffle and both align variants.
                        addAction(new ClearAction(actionName, paramTkns, script));
                        ready = true;
                        break;

                    case clearscreen:
                        addAction(new ClearScreenAction(paramTkns,script));
                        ready = true;
                        break;

                    case dec:
                        addAction(new DecAction(paramTkns, script));
                        ready = true;
                        break;

                    case decquota:
                        addAction(new DecQuotaAction(paramTkns, script));
                        ready = true;
                        break;

                    case dialerplaybackoff:
                        addAction(new DialerPlaybackOffAction());
                        ready = true;
                        break;

                    case dialerplaybackon:
                        // Unlike most cases, this one and dialerrecordon receive the text of the
                        // whole parameter group token rather than its split tokens.
                        addAction(new DialerPlaybackOnAction(tokens[1].getText()));
                        ready = true;
                        break;

                    case dialerrecordoff:
                        addAction(new DialerRecordOffAction());
                        ready = true;
                        break;

                    case dialerrecordon:
                        addAction(new DialerRecordOnAction(tokens[1].getText()));
                        ready = true;
                        break;

                    case exit:
                        addAction(new ExitAction(paramTkns, script));
                        ready = true;
                        break;

                    case file2text:
                        addAction(new File2TextAction(paramTkns, script));
                        ready = true;
                        break;

                    case findmaxvalindex:
                        addAction(new FindMaxValIndexAction(actionName, paramTkns, script));
                        ready = true;
                        break;

                    case findminvalindex:
                        addAction(new FindMinValIndexAction(actionName, paramTkns, script));
                        ready = true;
                        break;

                    case fromdb:
                        // Two parameter patterns are accepted, of three and five tokens. Only even
                        // indices are read: the variable name at 0 and the file name last, with a
                        // key at index 2 in the longer form. Any other shape leaves ready false.
                        if (Token.matches(paramTkns, 2, 7, 3))
                        {
                            String varname = paramTkns[0].getText();
                            String filename = paramTkns[2].getText();
                            addAction(new FromDbAction(varname, filename));
                            ready = true;
                        }
                        else if (Token.matches(paramTkns, 2, 7, 3, 7, 3))
                        {
                            String varname = paramTkns[0].getText();
                            String key = paramTkns[2].getText();
                            String filename = paramTkns[4].getText();
                            addAction(new FromDbAction(varname, key, filename));
                            ready = true;
                        }
                        break;

                    case getcountvalue:
                        addAction(new GetCountValueAction(paramTkns, script));
                        ready = true;
                        break;

                    case inc:
                        addAction(new IncAction(paramTkns, script));
                        ready = true;
                        break;

                    case incquota:
                        addAction(new IncQuotaAction(paramTkns, script));
                        ready = true;
                        break;

                    case insertlabels:
                        addAction(new InsertLabelsAction(paramTkns));
                        ready = true;
                        break;

                    case lalign:
                        // lalign and ralign build the same AlignAction and differ only in the
                        // integer argument, 1 here and 2 for ralign.
                        addAction(new AlignAction(actionName, paramTkns, script, 1));
                        ready = true;
                        break;

                    case load:
                        addAction(new LoadAction(paramTkns, script));
                        ready = true;
                        break;

                    case loadarray:
                        addAction(new LoadArrayAction(actionName, paramTkns, script));
                        ready = true;
                        break;

                    case loadarrayex:
                        addAction(new LoadArrayExAction(actionName, paramTkns, script));
                        ready = true;
                        break;

                    case postjson:
                        // Only the pattern check is done here. The full parameter array is handed
                        // over unchanged.
                        if (Token.matches(paramTkns, 3, 7, 3))
                        {
                            addAction(new PostJsonAction(paramTkns));
                            ready = true;
                        }
                        break;

                    case preparecapiupload:
                        addAction(new PrepareCapiUploadAction(paramTkns, script));
                        ready = true;
                        break;

                    case print:
                        // An empty parameter group is rejected, so a bare "print()" adds nothing.
                        if (paramTkns.length > 0)
                        {
                            addAction(new PrintAction(paramTkns, script, repository));
                            ready = true;
                        }
                        break;

                    case printtext:
                        // Gets the whole group token's text as a single string rather than split
                        // parameters, along with the script and repository.
                        addAction(new PrintTextAction(tokens[1].getText(), script, repository));
                        ready = true;
                        break;

                    case ralign:
                        addAction(new AlignAction(actionName, paramTkns, script, 2));
                        ready = true;
                        break;

                    case readdatafile:
                        // Requires exactly three parameters with a type-7 token in the middle.
                        // Indices 0 and 2 supply the script URL and cookie id, and the survey id
                        // is taken from the script itself.
                        if (paramTkns.length == 3 && paramTkns[1].getType() == 7)
                        {
                            String scripturl = paramTkns[0].getText();
                            String cookieId = paramTkns[2].getText();
                            String surveyId = script.getSurveyId();
                            addAction(new ReadDataFileAction(surveyId, scripturl, cookieId, repository, script));
                            ready = true;
                        }
                        break;

                    case readjsondatafile:
                        if (paramTkns.length == 1)
                        {
                            // The single parameter is resolved against the script directory. For
                            // example, directory "surveys/s1" and parameter "data.json" yield
                            // "surveys/s1/data.json".
                            String path = script.getDirectory() + "/" + paramTkns[0].getText();
                            addAction(new ReadJsonDataFileAction(path));
                            ready = true;
                        }
                        break;

                    case readrawjsondatafile:
                        if (paramTkns.length == 1)
                        {
                            // Unlike readjsondatafile, the parameter text is passed on as is, with
                            // no directory prefix.
                            String cookieId = paramTkns[0].getText();
                            addAction(new ReadRawJsonDataFileAction(cookieId));
                            ready = true;
                        }
                        break;

                    case readtextressource:
                        if (paramTkns.length == 1)
                        {
                            String cookieId = paramTkns[0].getText();
                            addAction(new ReadTextRessourceAction(cookieId, script));
                            ready = true;
                        }
                        break;

                    case remove:
                        addAction(new RemoveAction(actionName, paramTkns, script));
                        ready = true;
                        break;

                    case removeduplicates:
                        addAction(new RemoveDuplicatesAction(actionName, paramTkns, script));
                        ready = true;
                        break;

                    case replaceall:
                        // Receives the GroupToken object itself, not its inner tokens, so the
                        // action does its own unpacking.
                        addAction(new ReplaceAllAction(((GroupToken) tokens[1]), script));
                        ready = true;
                        break;

                    case resetoncmpl:
                        addAction(new ResetOnCmplAction(paramTkns, script));
                        ready = true;
                        break;

                    case rotateleft:
                        addAction(new RotateLeftAction(actionName, paramTkns, script));
                        ready = true;
                        break;

                    case rsaencrypt:
                        addAction(new RsaEncryptAction(paramTkns));
                        ready = true;
                        break;

                    case runapp:
                        addAction(new RunAppAction(paramTkns));
                        ready = true;
                        break;

                    case script:
                        addAction(new ScriptCallAction(paramTkns, script));
                        ready = true;
                        break;

                    case sendmail:
                        // Accepts only the nine-token pattern and reads the five values at even
                        // indices 0 through 8, in that order, as the constructor arguments.
                        if (Token.matches(paramTkns, 2, 7, 2, 7, 3, 7, 3, 7, 3))
                        {
                            addAction(new SendMailAction(paramTkns[0].getText(),
                                                         paramTkns[2].getText(), 
                                                         paramTkns[4].getText(), 
                                                         paramTkns[6].getText(), 
                                                         paramTkns[8].getText()));
                            ready = true;
                        }
                        break;

                    case set:
                        addAction(new SetAction(paramTkns, script));
                        ready = true;
                        break;

                    case setcurrentscreen:
                        addAction(new SetCurrentScreenAction(paramTkns, script));
                        ready = true;
                        break;

                    case setdecimalseparator:
                        addAction(new SetDecimalSeparatorAction(paramTkns));
                        ready = true;
                        break;
                        
                    case setgroupingseparator:
                        addAction(new SetGroupingSeparatorAction(paramTkns));
                        ready = true;
                        break;

                    case setnextscreen:
                        // Logged on every parse of the old name, regardless of check mode.
                        // Execution then falls into setnext, so both names build the same
                        // SetNextAction.
                        logger.warning("SetNextScreen() is deprecated. Use SetNext() instead.");
                        // break through here!
                    case setnext:
                        addAction(new SetNextAction(paramTkns, script));
                        ready = true;
                        break;
                        
                    case settext:
                        addAction(new SetTextAction(paramTkns, script));
                        ready = true;
                        break;

                    case shuffle:
                        addAction(new ShuffleAction(actionName, paramTkns, script));
                        ready = true;
                        break;

                    // Five parameters are required, and the token at index 4 must pass isInt
                    // before toInt is applied. A non-numeric count therefore rejects the command
                    // instead of being converted.
                    case strcutleft:
                        if (Token.matches(paramTkns, 2, 7, 2, 7, 2) &&
                            ScriptValueParser.isInt(paramTkns[4].getText()))
                        {
                            addAction(new StrCutLeftAction(paramTkns[0].getText(), 
                                                           paramTkns[2].getText(),
                                                           ScriptValueParser.toInt(paramTkns[4].getText())));
                            ready = true;
                        }
                        break;

                    case strcutright:
                        if (Token.matches(paramTkns, 2, 7, 2, 7, 2) &&
                            ScriptValueParser.isInt(paramTkns[4].getText()))
                        {
                            // Same guards as strcutleft. Only the action class differs.
                            addAction(new StrCutRightAction(paramTkns[0].getText(), 
                                                            paramTkns[2].getText(),
                                                            ScriptValueParser.toInt(paramTkns[4].getText())));
                            ready = true;
                        }
                        break;

                    case syncsort:
                        addAction(new SyncSortAction(paramTkns, script));
                        ready = true;
                        break;

                    case todb:
                        // Mirrors fromdb: a three-token or five-token pattern, reading only even
                        // indices, with the extra middle value passed as a third argument in the
                        // longer form.
                        if (Token.matches(paramTkns, 2, 7, 3))
                        {
                            addAction(new ToDbAction(paramTkns[0].getText(), paramTkns[2].getText()));
                            ready = true;
                        }
                        else if (Token.matches(paramTkns, 2, 7, 3, 7, 3))
                        {
                            addAction(new ToDbAction(paramTkns[0].getText(), paramTkns[2].getText(), paramTkns[4].getText()));
                            ready = true;
                        }
                        break;

                    case writejsontosurvey:
                        // In the three-token form the file name defaults to the survey id. The
                        // variable is at index 0, and the type-4 group at index 2 supplies the
                        // expression tokens.
                        if (Token.matches(paramTkns, 3, 7, 4))
                        {
                            String filename = script.getSurveyId();
                            String varname = paramTkns[0].getText();
                            Token[] expr = ((GroupToken) paramTkns[2]).getTokens();
                            addAction(new WriteJsonToSurveyAction(filename, varname, expr));
                            ready = true;
                        }
                        else if (Token.matches(paramTkns, 2, 7, 3, 7, 4)||
                                 Token.matches(paramTkns, 3, 7, 3, 7, 4))
                        {
                            // Both five-token patterns differ only in the type of the first token.
                            // Either way, index 0 is the file name, index 2 the variable, and the
                            // group at index 4 the expression.
                            String filename = paramTkns[0].getText();
                            String varname = paramTkns[2].getText();
                            Token[] expr = ((GroupToken) paramTkns[4]).getTokens();
                            addAction(new WriteJsonToSurveyAction(filename, varname, expr));
                            ready = true;
                            
                        }
                        break;

                    // Also catches block keywords that reached this switch because they were
                    // written with a single parameter group.
                    default:
                        ready = false;
                        break;
                }
                
            }
            else if (tokens.length == 2 && tokens[1].getType() == 6 && cmd == SCRIPT_ACTION.performhttprequest)
            {
                // Only this keyword accepts a lone type-6 group after the name. Its inner tokens
                // are passed directly, with no type-4 parameter group.
                addAction(new PerformHttpRequestAction(((GroupToken) tokens[1]).getTokens()));
                ready = true;
            }
            else
            {
                // block commands: aktion (args) {actions} ...
                switch (cmd)
                {
                    // Needs exactly three tokens: the keyword, a type-4 header group and a type-6
                    // body group.
                    case for_:
                        if (tokens.length == 3 &&
                            tokens[1].getType() == 4 &&
                            tokens[2].getType() == 6)
                        {
                            Token[] forTokens = ((GroupToken) tokens[1]).getTokens();
                            // The header must be exactly five tokens: a type-2 variable, a type-8
                            // token, a type-2 start value, the word "to" and a type-2 end value.
                            // Start and end are kept as text for the action to interpret.
                            if (forTokens.length == 5 &&
                                forTokens[0].getType() == 2 &&
                                forTokens[1].getType() == 8 &&
                                forTokens[2].getType() == 2 &&
                                forTokens[3].is("to") &&
                                forTokens[4].getType() == 2)
                            {
                                String variable = forTokens[0].getText();
                                String startValue = forTokens[2].getText();
                                String endValue = forTokens[4].getText();
                                // These checks only log errors. The loop action is still added
                                // below even when one of them fires.
                                if (logger.isCheckEnabled())
                                {
                                    /*
                                     * check for warnings
                                     */
                                    Variable2 varb = script.getVariable(variable);
                                    if (varb != null)
                                    {
                                        logger.error("Variable " + variable + " already exists");
                                    }
                                    // This is a plain text comparison, so "1" and "1" are reported
                                    // while "1" and "01" are not.
                                    if (endValue.equals(startValue))
                                    {
                                        logger.error("Identical start and end in for-loop");
                                    }
                                }
                                // The body group's inner tokens go to the action unparsed. The
                                // action itself handles the body.
                                addAction(new ForLoopAction(variable, startValue, endValue, ((GroupToken) tokens[2]).getTokens(), script));
                                ready = true;
                            }

                        }

                        break;

                    case foreach_:
                        // The header group must have at least three tokens, with a type-2 first
                        // and a type-8 second. The whole header GroupToken is passed on, not its
                        // inner tokens.
                        if (Token.matches(tokens, 2, 4, 6))
                        {
                            Token[] paramTkns = ((GroupToken) tokens[1]).getTokens();
                            if (paramTkns.length > 2 && paramTkns[0].getType() == 2 && paramTkns[1].getType() == 8)
                            {
                                addAction(new ForEachAction(((GroupToken) tokens[1]), ((GroupToken) tokens[2]).getTokens(), script));

                                ready = true;
                            }
                        }
                        break;

                    case if_:
                        // The three-token form takes a condition group and a body group. If their
                        // types do not match, ready stays false and nothing is added.
                        if (tokens.length == 3)
                        {
                            if (tokens[1].getType() == 4 &&
                                tokens[2].getType() == 6)
                            {
                                // if (test) {action1}<newline>
                                addAction(new IfAction(((GroupToken) tokens[1]).getTokens(), ((GroupToken) tokens[2]).getTokens(), script));
                                ready = true;
                            }
                        }
                        else if (tokens.length == 5 && tokens[1].getType() == 4 &&
                            tokens[2].getType() == 6 && tokens[3].getType() == 2 &&
                            (tokens[3]).getText().toLowerCase().equals("else") &&
                            tokens[4].getType() == 6)
                        {
                            // if (test) {action1} else {action2}
                            Token[] exprToks = ((GroupToken) tokens[1]).getTokens();
                            // Only the if-else form receives the repository. The plain if form
                            // above does not.
                            addAction(new IfElseAction(exprToks, ((GroupToken) tokens[2]).getTokens(), ((GroupToken) tokens[4]).getTokens(), script, repository));
                            ready = true;
                        }

                        break;

                    case while_:
                        // The condition tokens and body tokens are passed separately, along with
                        // the repository.
                        if (tokens.length == 3 && tokens[1].getType() == 4 &&
                            tokens[2].getType() == 6)
                        {
                            addAction(new WhileAction(((GroupToken) tokens[1]).getTokens(), ((GroupToken) tokens[2]).getTokens(), script, repository));
                            ready = true;
                        }
                        break;

                    default:
                        ready = false;
                        break;
                }
            }
        }
        // The logger is fetched again here because the earlier local variable exists only inside
        // the name-check block.
        if (!ready && script.getLogger().isCheckEnabled())
        {
            StringBuilder buf = new StringBuilder("invalid action command: ");
            // The whole command is echoed in the message by joining the original tokens, not just
            // the action name.
            buf.append(Token.join(tokens));
            script.getLogger().error(buf.toString());
        }
    }
    
    /**
     * The null check means an action is silently dropped whenever the list reference is null.
     */
    private void addAction(ScriptAction action)
    {
        if (actions != null)
        {
            actions.add(action);
        }
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers also change what
     * execute and close visit.
     */
    public final List<ScriptAction> getActions()
    {
        return actions;
    }

    /**
     * Runs actions in insertion order, which is source order. An exception from one action
     * propagates out of the loop and skips every later action.
     */
    public final void execute(SurveyScript script)
    {
        for (ScriptAction action : actions)
        {
            action.execute(script);
        }
    }

    /**
     * Closes every action in the same order as execute. As with execute, an exception stops the
     * loop, so later actions are left unclosed.
     */
    public final void close()
    {
        for (ScriptAction action : actions)
        {
            action.close();
        }
    }

}
